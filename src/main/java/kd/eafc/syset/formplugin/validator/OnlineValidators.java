package kd.eafc.syset.formplugin.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the validator chain and load fields; CHAIN is unmodifiable, so validators are added here.
 */
public final class OnlineValidators {

    private OnlineValidators() {
    }

    /**
     * Ordered chain of validators.
     */
    public static final List<OnlineValidator> CHAIN = Collections.unmodifiableList(Arrays.asList(
            new RequiredFieldsValidator(),
            new TestResultValidator()
    ));

    /**
     * Field list for loading the main record.
     */
    public static final String LOAD_FIELDS =
            "id,number,name,enable,status,eafc_ip,eafc_port,eafc_http_protocol,"
                    + "eafc_desc,authentication_method";
}

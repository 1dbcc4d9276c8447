package kd.eafc.syset.formplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Implementations must accept null and return an empty string when passing.
 */
public interface OnlineValidator {

    /**
     * Run the check against the given main record.
     *
     * @param mainRecord main entity row; may be null
     * @return user-facing error message; empty string = no issue
     */
    String validate(DynamicObject mainRecord);
}

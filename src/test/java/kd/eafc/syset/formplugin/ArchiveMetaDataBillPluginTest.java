/*
 * Drives the archive metadata list through console scripts and reads back the stored eafc_code
 * values to check numbering per business type and data type. Each test starts from a reset store
 * loaded with the numbering seed.
 */
package kd.eafc.syset.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** N4: an archive metadata record gets the business type's prefix and the next number on save. */
class ArchiveMetaDataBillPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("numbering/seed.yaml");
    }

    /**
     * Loads the codes of one business type and data type, sorted by id so they come out in
     * creation order.
     */
    private static List<String> codes(String busId, String dataType) {
        return Arrays.stream(BusinessDataServiceHelper.load("eafc_archive_metadata", "eafc_code",
                        new QFilter[]{new QFilter("eafc_business_type", "=", busId).and("eafc_data_type", "=", dataType)}))
                .sorted(Comparator.comparingLong(o -> o.getLong("id"))).map(o -> o.getString("eafc_code")).collect(Collectors.toList());
    }

    private static String saveTwo(String busId, String dataType) {
        // Opens the list filtered to the business and data type, then twice creates a record,
        // saves it from the toolbar and closes; the console output is returned.
        String open = "list eafc_archive_metadata_list busType=eafc_business_type busId=" + busId + " dataType=" + dataType;
        String save = "op new\nitem bar_save eafc_toolbarap\nclose\n";
        return Console.run(open + "\n" + save + save);
    }

    @Test
    void codesFollowPrefixAndLastNumber() {
        saveTwo("2001", "1");
        // Two saves yield four codes, so two records for this pair exist before the saves and the
        // new ones continue at PZ3 and PZ4.
        assertEquals(List.of("PZ1", "PZ2", "PZ3", "PZ4"), codes("2001", "1"));
        saveTwo("2001", "2");
        // Data type 2 of the same business type has its own prefix and its own count, starting at
        // 1.
        assertEquals(List.of("M1", "M2"), codes("2001", "2"));
        // a business type numbered with digits only: its number is the prefix, not a part of the serial
        Store.loadSeed("numbering/category-digits.yaml");
        String out = saveTwo("2009", "1");
        // The codes must be the prefix followed by serials starting at 1, as in the other cases;
        // the script output is the failure message.
        assertEquals(List.of("11", "12"), codes("2009", "1"), out);
    }
}

/*
 * Seeds org data, then in one script adds mapping rows for two picked archive orgs and gives both
 * rows the same source number. The first save is refused; after row 1 gets a different source
 * account, the second save succeeds.
 */
package kd.eafc.syset.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** O8: mapping rows are added from the picked archive orgs; a repeated source key is refused on save. */
class SysetOrgMappingFormPluginTest {

    @Test
    void rowsFromPickedOrgsAndDuplicateSourceRefused() {
        Store.reset();
        Store.loadSeed("org/org.yaml");
        String out = Console.run(String.join("\n",
                "open fpy_syset_orgmapp_bill",
                "op neworg",
                "pick fpy_fileorg 100001,100003",
                "show",
                "set fpy_number A01 0",
                "set fpy_number A01 1",
                "op save",
                "set fpy_srcaccountnum B1 1",
                "op save"));
        // Each picked org becomes its own row, and both rows carry the same target account and
        // mapping type.
        assertTrue(out.contains("fpy_tarorg=100001, fpy_taraccount=1467364546044767232, fpy_mappingtype=number"), out);
        assertTrue(out.contains("fpy_tarorg=100003, fpy_taraccount=1467364546044767232, fpy_mappingtype=number"), out);
        // Rows 0 and 1 share number A01 with empty account numbers; setting B1 on row 1 makes the
        // keys differ.
        assertTrue(out.contains("message: 保存失败 系统[来源组织:来源机构/问题]编码([A01:])不可同时映射多个归档组织"), out);
        assertTrue(out.contains("saved: fpy_syset_orgmapp_bill"), out);
    }
}

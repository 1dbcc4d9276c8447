/*
 * Checks the org import operation on the archive org list. With an empty store it is refused. With
 * the org seed it opens the import dialog and reports success when the dialog returns.
 */
package kd.eafc.syset.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** O5: org import needs a root org, opens the import dialog and reports its result. */
class OrgImportListPluginTest {

    @BeforeEach
    void reset() {
        // Only a reset here: the refusal test needs a store with no root org, so the seed is
        // loaded only in the test that needs it.
        Store.reset();
    }

    @Test
    void importIsRefusedWithoutRootOrg() {
        // The list is opened on its own, and the refusal stops fpy_org_import from opening.
        String out = Console.run("open eafc_arc_org_list\nop importorg");
        assertTrue(out.contains("error: 不存在根节点组织，不允许引入。"), out);
        assertFalse(out.contains("open: fpy_org_import"), out);
    }

    @Test
    void importDialogResultRefreshesAndReports() {
        Store.loadSeed("org/org.yaml");
        // The list is reached as the tree form's embedded eafc_arc_org_list_2. return ok closes
        // the import dialog, and the list reports success.
        String out = Console.run("open eafc_arc_org_tree\nuse eafc_arc_org_list_2\nop importorg\nreturn ok");
        assertTrue(out.contains("open: fpy_org_import"), out);
        assertTrue(out.contains("success: 引入成功"), out);
    }
}

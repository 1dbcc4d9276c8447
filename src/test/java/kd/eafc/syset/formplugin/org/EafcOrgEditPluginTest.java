/*
 * Opens the archive org bill from a chosen tree node and checks three things. The parent fields
 * and a fonds number are filled on open. Choosing type 1 empties the fonds fields. Saving and then
 * closing hands the data-changed flag back to the caller.
 */
package kd.eafc.syset.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** O3: the org bill takes its parent from the tree node, reserves a fonds number and returns the save flag. */
class EafcOrgEditPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("org/org.yaml");
    }

    @Test
    void fondsNumberFollowsTheTypeAndSaveIsReported() {
        // org_node_select passes node 100001 as a form parameter.
        String out = Console.run(String.join("\n",
                "open eafc_arc_org org_node_select=100001",
                "show",
                "set eafc_type 1",
                "show",
                "set eafc_type 2",
                "set number G0102",
                "set name 苏州档案馆",
                "set eafc_arcnumber SZ",
                "op save",
                "close"));
        // On open, both parent fields take the node 100001, and fonds number 0004 is already
        // reserved.
        assertTrue(out.contains("eafc_general_num=0004, eafc_general_org=null, eafc_parent=100001, eafc_change_parent=100001"), out);
        // After type 1 is set, eafc_arcnumber is empty and eafc_general_num is null.
        assertTrue(out.contains("eafc_type=1, eafc_arcnumber=, eafc_general_num=null,"), out);
        assertTrue(out.contains("saved: eafc_arc_org"), out);
        // Closing after a successful save returns the change key with the string value true.
        assertTrue(out.contains("closed: eafc_arc_org return={\"EAFC_HAS_DATA_CHANGE_KEY\":\"true\"}"), out);
    }
}

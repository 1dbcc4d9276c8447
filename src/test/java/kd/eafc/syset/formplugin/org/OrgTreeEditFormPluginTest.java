/*
 * Runs scripted steps on the org tree form against the seeded org data and checks the printed
 * output. The checks cover the tree as built from the structure and the filter of the embedded
 * list after each node click.
 */
package kd.eafc.syset.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** O1: the org tree form builds the tree from the structure and filters the embedded list by node. */
class OrgTreeEditFormPluginTest {

    @BeforeEach
    void seed() {
        // Reset comes before loading so each test starts from the same seeded orgs. Every id
        // asserted below comes from that seed.
        Store.reset();
        Store.loadSeed("org/org.yaml");
    }

    @Test
    void nodeClickAndIncludeChildrenFilterTheList() {
        String out = Console.run(String.join("\n",
                "open eafc_arc_org_tree",
                "show",
                "node eafc_treeview 100001",
                "set eafc_chkincludechild true",
                "node eafc_treeview 100003"));
        // Children are printed in brackets after their parent id. So 100002 sits under 100001, and
        // 100001 and 100003 sit under root 100000.
        assertTrue(out.contains("tree: eafc_treeview 100000(集团)[100001(华东公司)[100002(上海分公司)], 100003(华南公司)]"), out);
        // Without the include-children box, a node filters the list to its own id only, giving one
        // row.
        assertTrue(out.contains("list: eafc_arc_org_list filter=[id in [100000]] rows=1"), out);
        assertTrue(out.contains("list: eafc_arc_org_list filter=[id in [100001]] rows=1"), out);
        // The script never clicks 100001 a second time, so this two-id filter comes from setting
        // the checkbox. That step refilters the still-selected node together with its child
        // 100002. Node 100003 has no child, so it keeps a single id.
        assertTrue(out.contains("list: eafc_arc_org_list filter=[id in [100001,100002]] rows=2"), out);
        assertTrue(out.contains("list: eafc_arc_org_list filter=[id in [100003]] rows=1"), out);
    }
}

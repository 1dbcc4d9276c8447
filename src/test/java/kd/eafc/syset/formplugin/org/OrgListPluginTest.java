/*
 * Tests the archive org list embedded in the tree form, reached as OPEN_LIST does. A clicked tree
 * node sets the parent of a new org. Saves keep eafc_org_structure rows whose full number chains
 * the ancestors' numbers. Delete takes a selected org with its subtree, and sync and the picker
 * add business units not yet present. The checks read both the console transcript and the stored
 * rows.
 */
package kd.eafc.syset.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** O2: the org list embedded in the tree form: new, open, delete a subtree, sync, org picker. */
class OrgListPluginTest {

    /**
     * Opens the tree form, then makes its embedded list the target of the script lines that
     * follow.
     */
    private static final String OPEN_LIST = "open eafc_arc_org_tree\nuse eafc_arc_org_list_2\n";

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("org/org.yaml");
    }

    private static DynamicObject struct(Object arcOrgId) {
        // Loads the structure row of the given archive org; the result is null if there is none.
        return BusinessDataServiceHelper.loadSingle("eafc_org_structure", new QFilter("eafc_arcorg", "=", arcOrgId).toArray());
    }

    @Test
    void newOrgUnderTheClickedNodeThenOpenIt() {
        // Clicking node 100001 on the tree form sets the parent used by the new bill opened from
        // the list.
        String out = Console.run(OPEN_LIST + String.join("\n",
                "use eafc_arc_org_tree_1",
                "node eafc_treeview 100001",
                "use eafc_arc_org_list_2",
                "op eafc_new",
                "set number G0102",
                "set name 苏州分公司",
                "set eafc_type 1",
                "set eafc_arcnumber SZ",
                "pick eafc_general_org 100001",
                "op save",
                "close",
                "link number 0",
                "use eafc_arc_org_tree_1",
                "show"));
        assertTrue(out.contains("open: eafc_arc_org params={\"org_node_select\":100001}"), out);
        DynamicObject org = BusinessDataServiceHelper.loadSingle("eafc_arc_org", new QFilter("number", "=", "G0102").toArray());
        // The full number joins ancestor numbers with "!": G for the root, G01 for 100001, then
        // G0102.
        assertEquals("G!G01!G0102", struct(org.getPkValue()).getString("eafc_fullnumber"));
        assertTrue(out.contains("closed: eafc_arc_org return={\"EAFC_HAS_DATA_CHANGE_KEY\":\"true\"}"), out);
        // link number 0 opens row 100001 as a stored bill.
        assertTrue(out.contains("open: eafc_arc_org pk=100001"), out);
        // The refreshed tree lists the new org after 100002 under 100001.
        assertTrue(out.contains("100001(华东公司)[100002(上海分公司), " + org.getPkValue() + "(苏州分公司)]"), out);
    }

    @Test
    void deleteNeedsASelectionThenRemovesTheSubtree() {
        String out = Console.run(OPEN_LIST + String.join("\n",
                "item eafc_del_bar",
                "use eafc_arc_org_tree_1",
                "node eafc_treeview 100001",
                "use eafc_arc_org_list_2",
                "select 100001",
                "item eafc_del_bar"));
        // The first delete had no selection.
        assertTrue(out.contains("tip: 请选中删除数据"), out);
        assertTrue(out.contains("success: 删除成功"), out);
        // Deleting 100001 also removes its child 100002 and 100002's structure row, while sibling
        // 100003 stays.
        assertFalse(QueryServiceHelper.exists("eafc_arc_org", new QFilter("id", "in", new Long[] {100001L, 100002L}).toArray()));
        assertFalse(QueryServiceHelper.exists("eafc_org_structure", new QFilter("eafc_arcorg", "=", 100002L).toArray()));
        assertTrue(QueryServiceHelper.exists("eafc_arc_org", new QFilter("id", "=", 100003L).toArray()));
    }

    @Test
    void openingAnExistingOrgEditsItAndDeleteTakesRowsOutsideTheTree() {
        Console.run(OPEN_LIST + "link number 0");
        // Reads the form still current after the run: the link opened the bill in edit status.
        assertEquals(OperationStatus.EDIT, Host.current().getFormShowParameter().getStatus());

        // 无上级的档案组织不在根组织的树中，与树中的行一起选中时也要删除
        String out = Console.run(String.join("\n",
                "open eafc_arc_org",
                "set number X",
                "set name 独立档案馆",
                "set eafc_arcnumber XX",
                "op save",
                "close",
                "list eafc_arc_org_list",
                "select 100003,100000001",
                "item eafc_del_bar"));
        assertTrue(out.contains("success: 删除成功"), out);
        // The parentless org is assumed to be stored with id 100000001, the id selected above.
        assertFalse(QueryServiceHelper.exists("eafc_arc_org", new QFilter("id", "in", new Long[] {100003L, 100000001L}).toArray()));
    }

    @Test
    void syncAddsTheMissingBusinessUnitUnderItsParent() {
        String out = Console.run(OPEN_LIST + "item eafc_init");
        // The tip asks for a later refresh, yet the store is read straight after the run, so the
        // sync has finished by then.
        assertTrue(out.contains("success: 正在同步业务单元，请稍后刷新查看"), out);
        DynamicObject gz = BusinessDataServiceHelper.loadSingle(100004L, "eafc_arc_org");
        assertEquals("广州分公司", gz.getString("name"));
        assertEquals("0004", gz.getString("eafc_general_num"));
        // 100004 sits under 100003 in the business tree, so it gets number G0201 and full number
        // G!G02!G0201.
        assertEquals("G!G02!G0201", struct(100004L).getString("eafc_fullnumber"));
    }

    @Test
    void pickerAddsTheTickedBusinessUnit() {
        // eafc_edit opens the structure edit form; 100004 is ticked, added and saved.
        String out = Console.run(OPEN_LIST + "item eafc_edit\ncheck org_tree 100004\nclick btn_add\nitem bar_save");
        assertTrue(out.contains("closed: eafc_org_edit return=\"100000,100001,100002,100003,100004\""), out);
        DynamicObject gz = BusinessDataServiceHelper.loadSingle("eafc_arc_org", new QFilter("eafc_orgfield", "=", 100004L).toArray());
        assertNotNull(gz);
        // The picked unit gets the same number, G0201, as a sync would give it.
        assertEquals("G0201", gz.getString("number"));
        // The four seeded archive orgs plus the one the picker added.
        assertEquals(4 + 1, QueryServiceHelper.query("eafc_arc_org", "id", null).size());
    }
}

/*
 * Drives the org structure edit form through console scripts. The form shows business orgs in
 * org_tree and the archive structure in eafc_tree. Ticking org_tree nodes and clicking btn_add
 * copies them into eafc_tree. btn_remove takes ticked eafc_tree nodes out unless they are
 * referenced, and the cancel buttons clear ticks. bar_save closes the form and returns the
 * comma-joined ids on the right.
 */
package kd.eafc.syset.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** O7: the structure edit form: both trees, ticks, search, add, remove checks, refresh and save. */
class OrgEditFormPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("org/org.yaml");
    }

    @Test
    void editTheStructureAndReturnItsKeys() {
        // The same search runs three times; later, -100002 in a check step unticks a node that was
        // ticked before.
        String out = Console.run(String.join("\n",
                "open eafc_org_edit",
                "show",
                "set eafc_unchild_left true",
                "check org_tree 100003",
                "click btn_add",
                "show",
                "search eafc_left_serch G01",
                "search eafc_left_serch G01",
                "search eafc_left_serch G01",
                "click btn_remove",
                "check eafc_tree 100002",
                "click btn_remove",
                "check eafc_tree -100002",
                "check eafc_tree 100003",
                "click btn_remove",
                "show",
                "item eafc_refresh",
                "item bar_save"));
        assertTrue(out.contains("tree: org_tree 100000(集团)[100001(华东公司)[100002(上海分公司)], 100003(华南公司)[100004(广州分公司)]]"), out);
        // The initial right tree has 100003 without its child 100004, and nothing is ticked.
        assertTrue(out.contains("tree: eafc_tree 100000(集团)[100001(华东公司)[100002(上海分公司)], 100003(华南公司)] checked=[]"), out);
        assertTrue(out.contains("success: 已完成搜索。"), out);
        // The first remove had nothing ticked on the right.
        assertTrue(out.contains("tip: 请选择归档组织"), out);
        // 100002 is referenced by a field of another bill, so removal is refused with a tip naming
        // that bill and field.
        assertTrue(out.contains("tip: 上海分公司：存在引用不能被移除，\"费用报销单\"的字段\"业务组织\"引用了此归档体系"), out);
        // After the add, 100003 appears on the right with its child 100004.
        assertTrue(out.contains("tree: eafc_tree 100000(集团)[100001(华东公司)[100002(上海分公司)], 100003(华南公司)[100004(广州分公司)]]"), out);
        // Only 100003 was ticked when removed. Its child 100004 stays and is listed at the top
        // level.
        assertTrue(out.contains("tree: eafc_tree 100000(集团)[100001(华东公司)[100002(上海分公司)]], 100004(广州分公司) checked=[]"), out);
        // The refresh before save reloads the stored structure, so the add and remove made earlier
        // are gone from the returned keys.
        assertTrue(out.contains("closed: eafc_org_edit return=\"100000,100001,100002,100003\""), out);
    }

    @Test
    void archiveOrgWithoutBusinessUnitIsTickedClearedAndRemovedOnTheRight() {
        // An org of type 2 with no eafc_orgfield is saved under 100001 through the operation
        // service before the form opens, so the form starts with it on the right.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("eafc_arc_org");
        org.set("number", "G0102");
        org.set("name", "苏州档案馆");
        org.set("eafc_type", "2");
        org.set("eafc_arcnumber", "SZ");
        org.set("eafc_general_num", "0009");
        org.set("eafc_change_parent", 100001L);
        // The save must succeed, or getPkValue below has no stored id to tick.
        assertTrue(OperationServiceHelper.executeOperate("save", "eafc_arc_org", new DynamicObject[] {org},
                OperateOption.create()).isSuccess());
        Object id = org.getPkValue();
        String out = Console.run(String.join("\n",
                "open eafc_org_edit",
                "check eafc_tree " + id,
                "click eafc_cancel_right",
                "show",
                "check eafc_tree " + id,
                "click btn_remove",
                "show"));
        assertFalse(out.contains("exception"), out);
        // After cancel, the org is still under 100001 and nothing is ticked.
        assertTrue(out.contains("100002(上海分公司), " + id + "(苏州档案馆)], 100003(华南公司)] checked=[]"), out);
        // The unreferenced org is then removed without a tip.
        assertTrue(out.contains("tree: eafc_tree 100000(集团)[100001(华东公司)[100002(上海分公司)], 100003(华南公司)] checked=[]"), out);
    }

    @Test
    void cancelButtonsClearTheTicksForAddAndRemove() {
        String out = Console.run(String.join("\n",
                "open eafc_org_edit",
                "check eafc_tree 100003",
                "click eafc_cancel_right",
                "click btn_remove",
                "check org_tree 100004",
                "click eafc_cancel_left",
                "click btn_add",
                "item bar_save"));
        // eafc_cancel_right cleared the tick on 100003, so remove finds nothing ticked.
        assertTrue(out.contains("tip: 请选择归档组织"), out);
        // Likewise, eafc_cancel_left cleared 100004 before the add.
        assertTrue(out.contains("tip: 请选择业务组织"), out);
        // Nothing was added or removed, so the returned keys match the seeded structure.
        assertTrue(out.contains("closed: eafc_org_edit return=\"100000,100001,100002,100003\""), out);
    }
}

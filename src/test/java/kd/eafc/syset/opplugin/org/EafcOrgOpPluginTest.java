/*
 * Runs save, delete and import on eafc_arc_org and checks the eafc_org_structure node each org
 * gets. The node holds a parent and full id, number and name paths joined by '!'. struct() finds a
 * node by its eafc_arcorg and newOrg() builds an unsaved org. Saves choose the parent through
 * eafc_change_parent. The validator tests compare every message of a single-record save in order.
 */
package kd.eafc.syset.opplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** O4/O5: save and delete of eafc_arc_org keep eafc_org_structure; EafcOrgValidator rules. */
class EafcOrgOpPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("org/org.yaml");
    }

    private static DynamicObject struct(Object arcOrgId) {
        return BusinessDataServiceHelper.loadSingle("eafc_org_structure", new QFilter("eafc_arcorg", "=", arcOrgId).toArray());
    }

    private static DynamicObject org(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "eafc_arc_org");
    }

    private static DynamicObject newOrg(String number, String type, String arcNumber, String generalNum) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("eafc_arc_org");
        o.set("number", number);
        o.set("name", number);
        o.set("eafc_type", type);
        o.set("eafc_arcnumber", arcNumber);
        o.set("eafc_general_num", generalNum);
        return o;
    }

    private static OperationResult run(String op, OperateOption option, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(op, "eafc_arc_org", objs, option);
    }

    private static List<String> errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void saveUnderParentWritesFullPathsAndDeleteRemovesTheNode() {
        // Type 1 with arc number SZ and no general number.
        DynamicObject o = newOrg("G0102", "1", "SZ", null);
        o.set("eafc_general_org", 100001L);
        o.set("eafc_change_parent", 100001L);
        // The new org is placed under 100001, so its id path is root, parent, self:
        // 100000!100001!<new pk>. Its number path is G!G01!G0102.
        assertTrue(run("save", OperateOption.create(), o).isSuccess());
        DynamicObject node = struct(o.getPkValue());
        assertEquals(100001L, node.getLong("eafc_arcorg_parent"));
        assertEquals("100000!100001!" + o.getPkValue(), node.getString("eafc_fullfid"));
        assertEquals("G!G01!G0102", node.getString("eafc_fullnumber"));
        // The parent is also written back on the org record itself.
        assertEquals(100001L, org(o.getPkValue()).getLong("fpy_parent_arcorg_id"));

        // 移到华南公司下，全路径随之更新
        DynamicObject sh = org(100002L);
        sh.set("eafc_change_parent", 100003L);
        assertTrue(run("save", OperateOption.create(), sh).isSuccess());
        // Only the moved org's paths change here: 100000!100001!100002 becomes
        // 100000!100003!100002.
        assertEquals("100000!100003!100002", struct(100002L).getString("eafc_fullfid"));
        assertEquals("G!G02!G0101", struct(100002L).getString("eafc_fullnumber"));

        // Deleting the org also removes its structure node.
        assertTrue(run("delete", OperateOption.create(), org(o.getPkValue())).isSuccess());
        assertNull(struct(o.getPkValue()));
    }

    @Test
    void moveRewritesTheFullPathsOfTheSubtree() {
        DynamicObject hd = org(100001L);
        hd.set("eafc_change_parent", 100003L);
        assertTrue(run("save", OperateOption.create(), hd).isSuccess());
        // Moving 100001 rewrites its child as well. The child's path gains the new level, giving
        // 100000!100003!100001!100002.
        assertEquals("100000!100003!100001!100002", struct(100002L).getString("eafc_fullfid"));
        assertEquals("G!G02!G01!G0101", struct(100002L).getString("eafc_fullnumber"));
    }

    @Test
    void moveUnderOwnSubtreeOrMissingParentIsRefused() {
        DynamicObject hd = org(100001L);
        hd.set("eafc_change_parent", 100002L);
        // 100002 is a child of 100001, so this move is refused with one message.
        assertEquals(List.of("当前节点不能转移到下级节点,只能同级或转移到上级"), errors(run("save", OperateOption.create(), hd)));
        hd.set("eafc_change_parent", 100001L);
        // Making the org its own parent also fails. Its message is not checked here.
        assertFalse(run("save", OperateOption.create(), hd).isSuccess());
        hd.set("eafc_change_parent", 999L);
        assertEquals(List.of("当前父节点不存在"), errors(run("save", OperateOption.create(), hd)));
        // After all three refusals the node still hangs under root 100000.
        assertEquals(100000L, struct(100001L).getLong("eafc_arcorg_parent"));
    }

    @Test
    void validatorRules() {
        // A new org of type 2 whose arc number and general number both clash with stored orgs gets
        // both duplicate messages.
        assertEquals(List.of("机构号不能重复", "全宗号不能重复"),
                errors(run("save", OperateOption.create(), newOrg("X", "2", "HD", "0002"))));
        // Type 2 with neither number set reports two missing fields.
        assertEquals(List.of("机构不能为空", "当前为全宗,全宗号不能为空"),
                errors(run("save", OperateOption.create(), newOrg("X", "2", null, null))));
        // Type 1 needs its general org.
        assertEquals(List.of("当前为机构,所属全宗不能为空"),
                errors(run("save", OperateOption.create(), newOrg("X", "1", "XX", null))));

        // 上海分公司已有归档数据：机构号不可改
        DynamicObject sh = org(100002L);
        sh.set("eafc_arcnumber", "SH2");
        sh.set("eafc_change_parent", 100001L);
        // Changing the arc number of an org that has history data is refused.
        assertEquals(List.of("存在历史数据,不可改变机构号"), errors(run("save", OperateOption.create(), sh)));
        // 所属全宗未变，只是其记录另有修改：照常保存
        sh = org(100002L);
        sh.getDynamicObject("eafc_general_org");
        sh.set("eafc_change_parent", 100001L);
        DynamicObject hd = org(100001L);
        hd.set("name", "华东公司2");
        // 100001 is changed and saved separately, yet 100002's own save must still pass.
        SaveServiceHelper.save(new DynamicObject[] {hd});
        assertTrue(run("save", OperateOption.create(), sh).isSuccess());

        // 第二个根组织的业务单元，同步时也不允许
        DynamicObject root = newOrg("R", "2", "RR", "0009");
        root.set("eafc_orgfield", 100000L);
        OperateOption sync = OperateOption.create();
        // The sync flag is passed as an OperateOption variable. Even with it set, a second root
        // business unit is refused.
        sync.setVariableValue("EAFC_IS_SYNC_ORG", "true");
        assertEquals(List.of("不能存在多个根组织的业务单元"), errors(run("save", sync, root)));
    }

    @Test
    void importBuildsStructureWithFullPathsFromItsRoot() {
        String out = Console.run("import eafc_arc_org org/import.yaml\n");
        // The import prints one saved line for each record, in file order.
        assertEquals("saved: eafc_arc_org 700001\nsaved: eafc_arc_org 700002\n", out);

        DynamicObject node = struct(700002L);
        // The imported child sits under the imported parent, and its paths start from 700001
        // instead of the seeded root.
        assertEquals(700001L, node.getLong("eafc_arcorg_parent"));
        assertEquals("X!X01", node.getString("eafc_fullnumber"));
        assertEquals("700001!700002", node.getString("eafc_fullfid"));
        assertEquals("新公司!新分部", node.getString("eafc_fullname"));
        // A top node's name path is just its own name.
        assertEquals("新公司", struct(700001L).getString("eafc_fullname"));
    }
}

/*
 * Drives the rule tree list. It presses new with no node and with a branch node, selects the root,
 * the title branch and leaf 1001, and runs the serial repair item on each. serials() reads the
 * stored serial records of one source rule code as comparable strings;
 * EafcCommonSerialListPluginTest reuses it.
 */
package kd.eafc.syset.formplugin.arcnumber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** N2: the rule tree list filters by node, opens a new rule from a leaf and repairs one rule's serials. */
class CustomArcNumberListPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("numbering/seed.yaml");
    }

    /**
     * Each entry joins feature code, bill number and data pk, for example PZ=2@4002. Collecting
     * into a Set makes the comparison independent of load order.
     */
    static Set<String> serials(String rule) {
        return Arrays.stream(BusinessDataServiceHelper.load("eafc_common_serial", "id",
                        new QFilter[]{new QFilter("fpy_source_code", "=", rule)}))
                .map(o -> o.getString("eafc_feature_code") + "=" + o.getString("billno") + "@" + o.getString("eafc_data_pk"))
                .collect(Collectors.toSet());
    }

    @Test
    void treeFilterNewFromLeafOnlyAndRepairOneRule() {
        // New fails with no node and on the title branch. Repair fails on the title branch and on
        // the root, so each tip is expected twice, and only leaf 1001 goes through.
        String out = Console.run(String.join("\n", "list eafc_custom_arcnumber_list",
                "op eafc_new", "node treeview root_name_id_0", "op eafc_new", "item fpy_sync_serial",
                "node treeview root_id_0", "item fpy_sync_serial",
                "node treeview 1001", "item fpy_sync_serial", "op eafc_new"));
        assertTrue(out.contains("tree: eafc_custom_arcnumber_list root_id_0[root_num_id_0(编码规则)[1001(按件档号规则), 1002(按卷档号规则),"
                + " 1005(按件盒号规则), 1007(按卷盒号规则), 1003(文件编号规则)], root_name_id_0(题名规则)[1008(文档题名规则),"
                + " 1004(文件题名规则), 1006(案卷题名规则), 1010(按件盒子题名规则)]]"), out);
        // The title branch filters to the numbers of its four leaves, and the root filters to all
        // nine.
        assertTrue(out.contains("filter=[eafc_custom_numtree.number in [SYS_008, SYS_004, SYS_006, SYS_010]]"), out);
        assertTrue(out.contains("filter=[eafc_custom_numtree.number in [SYS_001, SYS_002, SYS_005, SYS_007, SYS_003, SYS_008, SYS_004, SYS_006, SYS_010]]"), out);
        // A leaf filters by its own id rather than by number.
        assertTrue(out.contains("filter=[eafc_custom_numtree = 1001]"), out);
        assertEquals(2, out.split("tip: 请选中左侧的规则再新增", -1).length - 1, out);
        assertEquals(2, out.split("tip: 先选择自定义编号的对应节点", -1).length - 1, out);
        assertFalse(out.contains("exception"), out);
        assertTrue(out.contains("success: 修复流水号完成!"), out);
        assertTrue(out.contains("open: eafc_custom_arcnumber params={\"CUS_TYPE\":\"1001\"}"), out);
        // SYS_001 is rebuilt from the coded records; SYS_003 is left as it was
        assertEquals(Set.of("PZ=2@4002", "FP=7@4003"), serials("SYS_001"));
        assertEquals(Set.of("HT=9@0"), serials("SYS_003"));
    }
}

/*
 * Checks the serial list toolbar. Repair before any backup only shows a backup notice and changes
 * nothing. Backup copies the current serials into eafc_common_serial_back under one batch. Repair
 * after a backup asks for confirmation and rebuilds the serials only when answered OK. The seed is
 * reloaded before the test, and the three scripts share its data.
 */
package kd.eafc.syset.formplugin.arcnumber;

import static kd.eafc.syset.formplugin.arcnumber.CustomArcNumberListPluginTest.serials;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** N3: serials are backed up, and repair is offered only after a backup of the day. */
class EafcCommonSerialListPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("numbering/seed.yaml");
    }

    @Test
    void backupThenRepairAll() {
        // After Store.reset no backup exists, so answering OK only closes the notice.
        String noBackup = Console.run("list eafc_common_serial_list\nitem eafc_bar_require toolbarap\nanswer OK\n");
        assertTrue(noBackup.contains("confirm: 修复流水号前系统会清空当前流水号数据,请点击界面上的 \"备份流水号\" 按钮后后继续操作 [OK]"), noBackup);
        assertEquals(Set.of("PZ=1@4001"), serials("SYS_001"));

        String out = Console.run(String.join("\n", "list eafc_common_serial_list", "item eafc_bar_bak toolbarap",
                "item eafc_bar_require toolbarap", "answer Cancel"));
        assertTrue(out.contains("success: 备份流水号完成!"), out);
        assertTrue(out.contains("confirm: 该操作会更新所有流水号,是否继续操作 [OKCancel]"), out);
        DynamicObject[] backups = BusinessDataServiceHelper.load("eafc_common_serial_back", "id", new QFilter[0]);
        // Each current serial is copied with status A: PZ from SYS_001 and HT from SYS_003.
        assertEquals(Set.of("PZ/1/A", "HT/9/A"), Arrays.stream(backups)
                .map(o -> o.getString("eafc_feature_code") + "/" + o.getString("billno") + "/" + o.getString("billstatus"))
                .collect(Collectors.toSet()));
        // Every row of one backup carries the same batch value.
        assertEquals(1, Arrays.stream(backups).map(o -> o.getString("eafc_bak_batch")).distinct().count());
        assertEquals(Set.of("PZ=1@4001"), serials("SYS_001"));

        // The backup made by the previous script still counts, since nothing resets the store
        // between scripts.
        String repair = Console.run("list eafc_common_serial_list\nitem eafc_bar_require toolbarap\nanswer OK\n");
        assertTrue(repair.contains("success: 修复流水号完成!"), repair);
        assertEquals(Set.of("PZ=2@4002", "FP=7@4003"), serials("SYS_001"));
        // This repair covers every rule, so SYS_003 gets the same rebuilt serials as SYS_001.
        assertEquals(Set.of("PZ=2@4002", "FP=7@4003"), serials("SYS_003"));
    }
}

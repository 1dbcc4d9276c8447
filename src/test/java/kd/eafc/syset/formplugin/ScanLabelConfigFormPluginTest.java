/*
 * Drives the scan label configuration form through Console scripts and checks the returned
 * transcript text and the stored data. Store.reset runs before each test, so the daily number
 * sequence and the saved rows start from nothing. The tests cover three things: numbering of new
 * and copied forms, refusal of an empty mapping, and the rule that a scan code or scan name maps
 * to only one label.
 */
package kd.eafc.syset.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** P5: scan label mapping numbers and the one-label-per-scan-code rule on save. */
class ScanLabelConfigFormPluginTest {

    /**
     * Opens the form and adds two entry rows: row 0 is filled with code S01, a scan name and a
     * label, and row 1 is left empty for each test to fill before saving.
     */
    private static final String ROWS = "open fpy_scan_label_conf\n"
            + "newrow fpy_entryentity\nset fpy_scan_num S01 0\nset fpy_scan_name 发票 0\nset fpy_label_name 增值税发票 0\n"
            + "newrow fpy_entryentity\n";

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void numbersOnNewAndCopy() {
        // The expected number embeds today's date as yyyyMMdd, so it is built from the clock
        // rather than fixed.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The first open, the copy and the second open each take the next three-digit suffix (001,
        // 002, 003), which relies on the sequence being emptied by Store.reset.
        String out = Console.run("open fpy_scan_label_conf\nshow\nop copy\nshow\nopen fpy_scan_label_conf\nshow\n");
        assertTrue(out.contains("number=YXBQ_" + day + "001,"), out);
        assertTrue(out.contains("number=YXBQ_" + day + "002,"), out);
        assertTrue(out.contains("number=YXBQ_" + day + "003,"), out);
    }

    @Test
    void emptyMappingIsRefused() {
        String out = Console.run("open fpy_scan_label_conf\nop save\n");
        assertTrue(out.contains("tip: 请填写影像文档标签映射\ncancel: save"), out);
    }

    @Test
    void oneScanCodeOrNameMapsToOneLabel() {
        String code = Console.run(ROWS + "set fpy_scan_num S01 1\nset fpy_label_name 普通发票 1\nop save\n");
        assertTrue(code.contains("tip: 影像标签编码：S01，只能映射一个档案文档标签\ncancel: save"), code);
        String name = Console.run(ROWS + "set fpy_scan_num S02 1\nset fpy_scan_name 发票 1\nset fpy_label_name 普通发票 1\nop save\n");
        assertTrue(name.contains("tip: 影像标签名称：发票，只能映射一个档案文档标签\ncancel: save"), name);
        // repeated rows with the same label, and rows without code or name, are allowed
        String ok = Console.run(ROWS + "set fpy_scan_num S01 1\nset fpy_label_name 增值税发票 1\n"
                + "newrow fpy_entryentity\nset fpy_label_name 普通发票 2\nop save\n");
        assertTrue(ok.contains("saved: fpy_scan_label_conf "), ok);
        // The saved id is cut out of the "saved:" line by a regex; (?s) lets .* span the
        // transcript's line breaks.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(Long.valueOf(ok.replaceAll("(?s).*saved: fpy_scan_label_conf (\\d+).*", "$1")),
                "fpy_scan_label_conf");
        // All three rows are kept: S01, S01 repeated with the same label, and the row that has
        // only a label.
        assertEquals(3, saved.getDynamicObjectCollection("fpy_entryentity").size());
    }
}

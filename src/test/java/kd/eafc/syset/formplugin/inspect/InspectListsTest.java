/*
 * Drives the four-category inspection list, the inspection detail list and the inspection log list
 * through the scripted console, then checks substrings of the combined printed transcript. Each
 * test reseeds the store from the inspect fixture so that tasks 6001 and 6002 exist before its one
 * script runs.
 */
package kd.eafc.syset.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** Q8: the four-category list; Q9: the detail list columns and the inspection log list checks. */
class InspectListsTest {

    @BeforeEach
    void seed() {
        // Reset before loading so rows saved by an earlier test cannot show up in this test's
        // transcript.
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
    }

    @Test
    void fourCategoryListShowsActivePlanAndOpensOneDetail() {
        // The detail item is clicked three times: with nothing selected, with two rows selected
        // and with one. Each of the three outcomes asserted below therefore appears once.
        String out = Console.run(String.join("\n",
                "list eafc_four_inspect_list",
                "item eafc_view_detail",
                "select 6001,6002",
                "item eafc_view_detail",
                "select 6001",
                "item eafc_view_detail"));
        assertTrue(out.contains("row: 6001 billno=T001 org=100000 eafc_inspect_detail.eafc_complete_check=ORG010001,JS2 "
                + "bsinspectnum=ORG010001 bsinspectname=凭证检测方案"), out);
        // plan ORG010002 is not active, so its task shows no plan
        assertTrue(out.contains("eafc_complete_check=ORG010002 bsinspectnum= bsinspectname="), out);
        // The first click, with no selection, gives the select-data tip.
        assertTrue(out.contains("tip: 请勾选数据"), out);
        // The two-row click gives the tip asking for a single row.
        assertTrue(out.contains("tip: 请勾选单个数据"), out);
        // Only the single-row click opens the detail list, filtered on that row's id.
        assertTrue(out.contains("list: eafc_inspect_detail filter=[id = 6001] rows=1"), out);
    }

    @Test
    void detailListHidesSchemaAndResultColumnsAndLogListChecks() {
        String out = Console.run(String.join("\n",
                "list eafc_inspect_detail",
                "list eafc_inspect_log",
                "item eafc_download_report",
                "link billno 0"));
        assertTrue(out.contains("row: 6001 billno=T001 eafc_inspect_detail.eafc_file_code=F001 eafc_inspect_detail.eafc_strict_item_num=2"), out);
        for (String hidden : new String[] {"eafc_inspect_schema.", "eafc_check_type", "eafc_check_process", "eafc_check_user",
            "eafc_file_count", "eafc_result="}) {
            // Only output printed before the log list opens is searched, so columns printed by the
            // log list do not count. If the log list never opened, indexOf returns -1 and
            // substring throws, which also fails the test.
            assertFalse(out.substring(0, out.indexOf("open: eafc_inspect_log_list")).contains(hidden), hidden + " in " + out);
        }
        // The download item was clicked with no row selected.
        assertTrue(out.contains("message: 请先选择数据!"), out);
        assertTrue(out.contains("message: 数据原因,跳转失败!"), out);
        // the link is cancelled: no bill opens
        assertFalse(out.contains("open: eafc_inspect_log "), out);
    }
}

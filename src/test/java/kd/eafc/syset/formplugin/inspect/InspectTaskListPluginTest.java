/*
 * Runs the inspection task list through console scripts and checks both the transcript and each
 * task's stored fpy_status. Stopping is tested as all-or-nothing over the selection. The report,
 * the business details and the billno link are checked by which forms open and with which
 * parameters or filters.
 */
package kd.eafc.syset.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** Q7: the inspection task list: stop tasks, view report, business-inspection details, billno link. */
class InspectTaskListPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
    }

    private static String status(long id) {
        // Reads the status from the store by id, so the check sees what the stop operation saved.
        return BusinessDataServiceHelper.loadSingle(id, "eafc_four_inspect_result").getString("fpy_status");
    }

    @Test
    void stopOnlyRunningTasksAllOrNothing() {
        String out = Console.run(String.join("\n",
                "list eafc_four_inspect_result",
                "select 6001,6002",
                "op stoptask"));
        // 6002 has status 2, not 1, so the whole stop is refused and 6001 also stays at 1.
        assertTrue(out.contains("error: 选择检测状态为检测中的数据"), out);
        assertEquals("1", status(6001));
        // the report item shows only for finished runs of process 1 or 3
        assertTrue(out.contains("row: 6001 billno=T001 fpy_status=1 eafc_check_process=1") && out.contains("operatecol=[]"), out);
        assertTrue(out.contains("row: 6002 billno=T002 fpy_status=2 eafc_check_process=1 eafc_result=严格管控:1项未通过 operatecol=[viewreport]"), out);

        // With only the running task selected, the stop goes through and 6001 moves from 1 to 3,
        // which the reloaded list also shows.
        out = Console.run(String.join("\n", "list eafc_four_inspect_result", "select 6001", "op stoptask"));
        assertEquals("3", status(6001));
        assertTrue(out.contains("row: 6001 billno=T001 fpy_status=3"), out);
    }

    @Test
    void reportDetailsAndBillnoLink() {
        // viewreport runs first with no row and then with 6002. The details operation runs with
        // three rows and then with 6002. Last, the billno of row 1 is linked.
        String out = Console.run(String.join("\n",
                "list eafc_four_inspect_result",
                "op viewreport",
                "select 6002",
                "op viewreport",
                "close",
                "select 6001,6002,6003",
                "op donothing_showdetails",
                "close",
                "select 6002",
                "op donothing_showdetails",
                "link billno 1"));
        // with no row selected the report opens nothing
        assertEquals(1, out.split("open: eafc_file_preview", -1).length - 1, out);
        // The report URL is built from the selected task's billno, T002.
        assertTrue(out.contains("open: eafc_file_preview params={\"fileUrl\":\"reports/T002.pdf\"}"), out);
        // only tasks whose check names an active plan have business details
        assertTrue(out.contains("open: eafc_bsinspect_detail params={\"isShowDetails\":\"true\"}"), out);
        // Of the three selected tasks, only 6001 reaches the business detail filter.
        assertTrue(out.contains("list: eafc_bsinspect_detail filter=[id in [6001]] rows=1"), out);
        // The single-row request on 6002 finds no business details and gets a tip.
        assertTrue(out.contains("tip: 所选数据没有业务检测详情。"), out);
        assertTrue(out.contains("open: eafc_inspect_detail params={\"isShowDetails\":\"false\"}"), out);
        // Row 1 of the list is task 6002, so the link filters the detail list on that id.
        assertTrue(out.contains("list: eafc_inspect_detail filter=[id = 6002] rows=1"), out);
        assertFalse(out.contains("exception"), out);
    }
}

/*
 * Drives the inspection detail dialog against the inspect seed, in which a detail id leads to a
 * base bill and an inspection result task. Tests open the dialog by detailId, tick
 * eafc_manualcheck on grid rows and click eafc_save. They then read back the bill's inspect and
 * data status, the task's warn level and detail tags, the review record and the behavior log.
 * review() is the shortcut that ticks row 0 and saves. saveInspectResult is called directly to
 * check the summary text and warn level built from three counts. Store.reset runs before each
 * test, and the status test reloads the seed itself before changing a setting.
 */
package kd.eafc.syset.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/** Q5: the inspection detail dialog: open, manual review with its record and the bill's status, refresh, related match. */
class InspectDetailTipsFormPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
    }

    /**
     * Loads the whole base bill by id so that its status fields can be read.
     */
    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "eafc_base_bill");
    }

    /**
     * Ticks only row 0 of the given detail and saves.
     */
    private static String review(long detailId) {
        return Console.run(String.join("\n",
                "open eafc_inspect_detail_tips detailId=" + detailId + "L",
                "set eafc_manualcheck true 0",
                "click eafc_save"));
    }

    @Test
    void reviewTwoStrictItemsPassesTheBill() {
        // Saving with nothing ticked gives the at-least-one tip; rows 0 and 2 are then ticked and
        // saved together.
        String out = Console.run(String.join("\n",
                "open eafc_inspect_detail_tips detailId=7001L",
                "show",
                "click eafc_save",
                "set eafc_manualcheck true 0",
                "set eafc_manualcheck true 2",
                "click eafc_save",
                "show",
                "op related_match"));
        // eafc_unaccess is 2 before review and 0 after both reviewable rows pass.
        assertTrue(out.contains("text: eafc_period=2026-11-30"), out);
        assertTrue(out.contains("text: eafc_unaccess=2"), out);
        // Row 2 holds item JS2_3, and its operation key 1,2 maps to add and edit.
        assertTrue(out.contains("eafc_inspect_type=严格管控(必须处理), eafc_inspect_item=JS2_3, eafc_inspect_result=缺少附件, "
                + "eafc_handle_way=补录缺失信息后重新检测, eafc_operate_key=1,2"), out);
        // each row shows the operations of its codes: "2" edit, "1,2" add and edit
        assertTrue(out.contains("ops: eafc_operationcolumnap[0]=handle_edit\nops: eafc_operationcolumnap[1]=\n"
                + "ops: eafc_operationcolumnap[2]=handle_edit,handle_add\n"), out);
        // the serious row cannot be reviewed
        assertTrue(out.contains("enable: eafc_manualcheck[1]=false"), out);
        assertTrue(out.contains("tip: 请至少勾选一条数据！"), out);
        assertTrue(out.contains("success: 复检完成，共2条数据！"), out);
        assertTrue(out.contains("text: eafc_unaccess=0"), out);
        assertFalse(out.contains("error:"), out);
        // related_match opens voucher matching with the id of bill 5001.
        assertTrue(out.contains("open: eafc_voucher_match params={\"voucherIds\":[5001]}"), out);

        DynamicObject bill = bill(5001);
        // The inspect status becomes 1 only once no strict item is left; a partial review keeps it
        // at 0.
        assertEquals("1", bill.getString("eafc_inspect_status"));
        // a voucher category kept by file moves to status 3
        assertEquals("3", bill.getString("eafc_data_stauts"));
        // The reviewed items are joined by commas in row order.
        assertEquals("JS1_1,JS2_3", bill.getString("eafc_manual_items"));
        // With the strict count now 0, the text matches saveInspectResult(0, 1, 1), and the warn
        // level 2 below follows from the heavy count.
        assertEquals("重度提醒:1项,轻度提醒:1项", bill.getString("eafc_check_result"));
        DynamicObject task = BusinessDataServiceHelper.loadSingle(6001L, "eafc_four_inspect_result");
        assertEquals("2", task.getString("eafc_result_warn_level"));
        DynamicObject detail = task.getDynamicObjectCollection("eafc_inspect_detail").get(0);
        // The strict count drops to 0 and the complete detail tag becomes an empty JSON array.
        assertEquals(0, detail.getInt("eafc_strict_item_num"));
        assertEquals("[]", detail.getString("eafc_complete_detail_tag"));

        DynamicObject[] records = BusinessDataServiceHelper.load("eafc_reviewrecord", "id", new QFilter[0]);
        // One save of two rows makes one review record, whose entry rows follow the ticked rows,
        // so JS2_3 is second.
        assertEquals(1, records.length);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(records[0].getPkValue(), "eafc_reviewrecord");
        // The record number comes from the code rule of eafc_reviewrecord; the last test removes
        // that rule to make the save fail.
        assertEquals("FHJL000001", record.getString("billno"));
        assertEquals("F001", record.getString("fileno"));
        assertEquals(2, record.getDynamicObjectCollection("entryentity").size());
        assertEquals("JS2_3", record.getDynamicObjectCollection("entryentity").get(1).getString("inspectitem"));
        // Exactly one behavior log of type 2 is written for bill 5001.
        assertEquals(1, QueryServiceHelper.query("fpy_behavior_log", "fpy_billid,fpy_behavior",
                new QFilter[] {new QFilter("fpy_billid", "=", 5001L), new QFilter("fpy_behavior", "=", "2")}).size());
    }

    @Test
    void passMovesTheDataStatusByCategoryAndSetting() {
        // a ledger kept by volume: status 2; a bill not yet received keeps its status
        review(7003);
        review(7004);
        assertEquals("2", bill(5003).getString("eafc_data_stauts"));
        assertEquals("1", bill(5003).getString("eafc_inspect_status"));
        // The bill not yet received still gets inspect status 1; only its data status is held at
        // 5.
        assertEquals("5", bill(5004).getString("eafc_data_stauts"));
        assertEquals("1", bill(5004).getString("eafc_inspect_status"));

        // with registration confirmation on, a passed bill stays received
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
        // The setting is stored as a key/value row of eafc_global_params and is read by the review
        // that follows.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
        param.set("eafc_configkey", "eafc_register_confirm");
        param.set("eafc_configvalue", "true");
        SaveServiceHelper.save(new DynamicObject[] {param});
        review(7003);
        // With confirmation on, the passed bill goes to 12 instead of 2.
        assertEquals("12", bill(5003).getString("eafc_data_stauts"));
        assertEquals("1", bill(5003).getString("eafc_inspect_status"));
    }

    @Test
    void summaryTextAndWarnLevelFollowTheCounts() {
        // A fresh unsaved object is enough: the method sets the warn level on it and returns the
        // text.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("eafc_four_inspect_result");
        // The warn level follows the highest nonzero count: strict gives 1, heavy 2, mild 3, and
        // none gives 0 with the pass text.
        assertEquals("严格管控:2项未通过,重度提醒:1项,轻度提醒:1项", InspectDetailTipsFormPlugin.saveInspectResult(result, 2, 1, 1));
        assertEquals("1", result.getString("eafc_result_warn_level"));
        assertEquals("重度提醒:2项,轻度提醒:1项", InspectDetailTipsFormPlugin.saveInspectResult(result, 0, 2, 1));
        assertEquals("2", result.getString("eafc_result_warn_level"));
        assertEquals("轻度提醒:1项", InspectDetailTipsFormPlugin.saveInspectResult(result, 0, 0, 1));
        assertEquals("3", result.getString("eafc_result_warn_level"));
        assertEquals("检测通过", InspectDetailTipsFormPlugin.saveInspectResult(result, 0, 0, 0));
        assertEquals("0", result.getString("eafc_result_warn_level"));
    }

    @Test
    void openWithoutDetailsAndRefreshAndHandoverSource() {
        // Three opens: with no detail id the pass message shows; with 9999 the no-detail tip
        // shows; 7002 with the handover source hides the operation column and the save button.
        String out = Console.run(String.join("\n",
                "open eafc_inspect_detail_tips",
                "open eafc_inspect_detail_tips detailId=9999L",
                "open eafc_inspect_detail_tips detailId=7002L source_system=移交接收",
                "click eafc_refresh",
                "op handle_edit"));
        assertTrue(out.contains("success: 检测通过，无检测详情"), out);
        assertTrue(out.contains("tip: 当前文件无检测详情"), out);
        assertTrue(out.contains("visible: eafc_operationcolumnap=false"), out);
        assertTrue(out.contains("visible: eafc_save=false"), out);
        assertTrue(out.contains("success: 刷新成功"), out);
        // editing opens the bill in the layout of its category (an original document)
        assertTrue(out.contains("open: eafc_base_bill_dy pk=5002 params={} (bare form)"), out);
        // refresh rebuilds the counts and the grid from the base bill's detail
        String refreshed = out.substring(out.indexOf("visible: eafc_refresh=false"));
        // After refresh, one item is counted as unreviewed and row 1 stays disabled.
        assertTrue(refreshed.contains("text: eafc_unaccess=1") && refreshed.contains("enable: eafc_manualcheck[1]=false"), out);
    }

    /** gives the strict group of detail 7003 (bill 5003) a second item */
    private static void twoItemGroup() {
        // Rewrites the first detail of task 6004 so that its strict group holds JS1_1 and JS1_2,
        // sets the strict count to 2, and saves the task.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(6004L, "eafc_four_inspect_result");
        DynamicObject detail = task.getDynamicObjectCollection("eafc_inspect_detail").get(0);
        detail.set("eafc_real_check_detail_tag", "[{\"level\":1,\"detail\":[{\"deal\":\"JS1_1\",\"result\":\"元数据与电子文件不一致\"},"
                + "{\"deal\":\"JS1_2\",\"result\":\"电子文件被篡改\"}]}]");
        detail.set("eafc_strict_item_num", 2);
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    /**
     * Reads the stored tag of detail 7003 again, so each check sees the saved state.
     */
    private static String realTag7003() {
        return BusinessDataServiceHelper.loadSingle(6004L, "eafc_four_inspect_result")
                .getDynamicObjectCollection("eafc_inspect_detail").get(0).getString("eafc_real_check_detail_tag");
    }

    @Test
    void reviewRemovesOnlyTheReviewedItemOfItsGroup() {
        // Ticking row 1 removes only JS1_2, so one strict item remains and the bill stays at 0.
        // Reviewing row 0 afterwards empties the tag, and the status becomes 1.
        twoItemGroup();
        String out = Console.run(String.join("\n",
                "open eafc_inspect_detail_tips detailId=7003L",
                "set eafc_manualcheck true 1",
                "click eafc_save"));
        assertTrue(out.contains("success: 复检完成，共1条数据！"), out);
        assertTrue(realTag7003().contains("JS1_1") && !realTag7003().contains("JS1_2"), realTag7003());
        assertEquals("0", bill(5003).getString("eafc_inspect_status"));
        review(7003);
        assertEquals("[]", realTag7003());
        assertEquals("1", bill(5003).getString("eafc_inspect_status"));
    }

    @Test
    void rowsWithoutAnItemCannotBeReviewedAndAMissingDetailIsATip() {
        String out = Console.run(String.join("\n",
                "open eafc_inspect_detail_tips detailId=7001L",
                "open eafc_inspect_detail_tips detailId=9999L",
                "click eafc_save"));
        // the plain-text mild row
        assertTrue(out.contains("enable: eafc_manualcheck[3]=false"), out);
        // Clicking save on the dialog for 9999 gives a tip rather than an exception.
        assertTrue(out.contains("tip: 找不到检测详情,请重试"), out);
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void aFailedSaveShowsOnlyTheFailure() {
        // Meta.get gives the raw metadata map of eafc_reviewrecord; without its coderule, the
        // record save fails.
        @SuppressWarnings("unchecked")
        Map<String, Object> raw = Meta.get("eafc_reviewrecord").raw;
        // The removed rule is kept and put back in finally, so later tests see it again even if an
        // assertion fails.
        Object rule = raw.remove("coderule");
        try {
            String out = review(7003);
            assertTrue(out.contains("error: 复核失败！"), out);
            // When the record save fails, no success message follows the error.
            assertFalse(out.contains("success: 复检完成"), out);
        } finally {
            raw.put("coderule", rule);
        }
    }
}

/*
 * Exercises the batch manual review form over base bills (type=0) and invoices (type=1). Each test
 * opens the form for the given pkIds and ticks grid rows by index with eafc_manualcheck. It then
 * clicks eafc_save and reads the affected bills, review records and behaviour logs back from the
 * store. The seed is reloaded before every test, and the metadata change in one test is undone in
 * a finally block, so tests do not leak state into each other.
 */
package kd.eafc.syset.formplugin;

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

/** Q6: batch manual review of several bills, and the limits on the ticked rows. */
class BatchManualReviewFormPluginTest {

    @BeforeEach
    void seed() {
        // The reset comes first so that saves from an earlier test never show through the freshly
        // loaded seed.
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
    }

    /**
     * Loads by primary key from the named entity. Tests use it to re-read a bill after the form
     * has saved it.
     */
    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void reviewStrictRowsOfTwoBills() {
        // Rows 0, 1 and 3 of the first listing are ticked, and row 2 is left alone.
        String out = Console.run(String.join("\n",
                "open eafc_batch_manual_review type=0 pkIds=[5001,5002]",
                "show",
                "set eafc_manualcheck true 0",
                "set eafc_manualcheck true 1",
                "set eafc_manualcheck true 3",
                "click eafc_save",
                "show"));
        // strict rows only; the unreviewable JS1_8_1 and the serious row of 5001 are left out
        String first = out.substring(out.indexOf("model: "), out.indexOf("\n", out.indexOf("model: ")));
        // This counts rows by splitting on "seq=". Two occurrences give three pieces, so pieces
        // minus one is the row count, here 4.
        assertEquals(4, first.split("seq=").length - 1, first);
        assertFalse(first.contains("JS1_8"), first);
        assertTrue(first.contains("billid=5002, eafc_inspect_detail=7002, fileno=F002, filesign=S002, eafc_arcorg=档案机构A, "
                + "eafc_book_type=记账凭证, businesstype=费用报销单, eafc_inspect_type=严格管控(必须处理), eafc_inspect_item=JS1_1"), first);
        // The success count equals the three ticked rows.
        assertTrue(out.contains("success: 复检完成，成功复核3条数据！"), out);
        String after = out.substring(out.lastIndexOf("model: "));
        // Only the unticked row remains in the grid after the save, so reviewed rows are dropped
        // from it.
        assertEquals(1, after.split("seq=").length - 1, after);

        DynamicObject voucher = load(5001, "eafc_base_bill");
        // For 5001, the inspect status becomes "1", the data status "3", and the reviewed items
        // are joined with commas in grid order.
        assertEquals("1", voucher.getString("eafc_inspect_status"));
        assertEquals("3", voucher.getString("eafc_data_stauts"));
        assertEquals("JS1_1,JS2_3", voucher.getString("eafc_manual_items"));
        DynamicObject expense = load(5002, "eafc_base_bill");
        // For 5002, the check result becomes the passing text and the detail reference is cleared
        // to 0. The item list ends with the reviewed JS1_1.
        assertEquals("检测通过", expense.getString("eafc_check_result"));
        assertEquals(0L, expense.getLong("eafc_inspect_detail"));
        assertEquals("3", expense.getString("eafc_data_stauts"));
        assertEquals("JS1_8_0,JS1_1", expense.getString("eafc_manual_items"));
        // One review record and one behaviour log are written per reviewed row, which gives three
        // of each.
        assertEquals(3, BusinessDataServiceHelper.load("eafc_reviewrecord", "id", new QFilter[0]).length);
        assertEquals(3, QueryServiceHelper.query("fpy_behavior_log", "fpy_billid", new QFilter[0]).size());
        // a ledger kept by volume moves to status 2
        Console.run("open eafc_batch_manual_review type=0 pkIds=[5003]\nset eafc_manualcheck true 0\nclick eafc_save");
        // A ledger kept by volume ends at data status "2", not the "3" that the other bills reach.
        assertEquals("2", load(5003, "eafc_base_bill").getString("eafc_data_stauts"));
    }

    @Test
    void invoicesAreReviewedInTheirOwnEntity() {
        // With type=1 the pkId is loaded from eafc_invoice, and that entity is where the status
        // and result are written.
        String out = Console.run(String.join("\n",
                "open eafc_batch_manual_review type=1 pkIds=[5101]",
                "set eafc_manualcheck true 0",
                "click eafc_save"));
        assertTrue(out.contains("success: 复检完成，成功复核1条数据！"), out);
        DynamicObject invoice = load(5101, "eafc_invoice");
        assertEquals("1", invoice.getString("eafc_inspect_status"));
        assertEquals("3", invoice.getString("eafc_data_stauts"));
        assertEquals("轻度提醒:1项", invoice.getString("eafc_check_result"));
    }

    @Test
    void billsLoadFromTheFormsTypeAndOnlyItemsAreReviewed() {
        // a base bill of the invoice category, one without a business type, and a strict group of two items
        DynamicObject bill = load(5002, "eafc_base_bill");
        // Both bills are saved before the form opens, so the form reads the changed category and
        // the null business type.
        bill.set("eafc_business", 2003L);
        DynamicObject ledger = load(5003, "eafc_base_bill");
        ledger.set("eafc_business", null);
        SaveServiceHelper.save(new DynamicObject[] {bill, ledger});
        DynamicObject task = load(6004, "eafc_four_inspect_result");
        DynamicObject detail = task.getDynamicObjectCollection("eafc_inspect_detail").get(0);
        // The detail tag holds one level-1 group with two items, and the strict count is set to
        // match those two.
        detail.set("eafc_real_check_detail_tag", "[{\"level\":1,\"detail\":[{\"deal\":\"JS1_1\",\"result\":\"元数据与电子文件不一致\"},"
                + "{\"deal\":\"JS1_2\",\"result\":\"电子文件被篡改\"}]}]");
        detail.set("eafc_strict_item_num", 2);
        SaveServiceHelper.save(new DynamicObject[] {task});
        String out = Console.run(String.join("\n",
                "open eafc_batch_manual_review type=0 pkIds=[5002]",
                "set eafc_manualcheck true 0",
                "click eafc_save",
                "open eafc_batch_manual_review type=0 pkIds=[5003]",
                "set eafc_manualcheck true 1",
                "click eafc_save",
                "open eafc_batch_manual_review type=0 pkIds=[5001]"));
        // No exception line may appear across all three opens, including the bill with no business
        // type.
        assertFalse(out.contains("exception"), out);
        assertEquals("检测通过", load(5002, "eafc_base_bill").getString("eafc_check_result"));
        String tag = load(6004, "eafc_four_inspect_result").getDynamicObjectCollection("eafc_inspect_detail").get(0)
                .getString("eafc_real_check_detail_tag");
        // Reviewing removes only the reviewed item from the tag and leaves JS1_1 in place. The
        // result text of 5003 reports one failed strict item, down from the two set above.
        assertTrue(tag.contains("JS1_1") && !tag.contains("JS1_2"), tag);
        assertEquals("严格管控:1项未通过", load(5003, "eafc_base_bill").getString("eafc_check_result"));
        // the plain-text mild row of 5001
        assertTrue(out.contains("enable: eafc_manualcheck[2]=false"), out);
    }

    @Test
    void aFailedRowIsNotCountedAsReviewed() {
        // The Meta map is live metadata, so removing coderule makes saving a review record fail
        // for this run.
        @SuppressWarnings("unchecked")
        Map<String, Object> raw = Meta.get("eafc_reviewrecord").raw;
        Object rule = raw.remove("coderule");
        try {
            String out = Console.run("open eafc_batch_manual_review type=0 pkIds=[5003]\nset eafc_manualcheck true 0\nclick eafc_save");
            // The failure is reported with a 1-based row number, and no success line follows it.
            assertTrue(out.contains("error: 第1行数据复核失败！"), out);
            assertFalse(out.contains("success: 复检完成"), out);
        } finally {
            // Restoring in finally keeps the metadata intact for later tests even if an assertion
            // above throws.
            raw.put("coderule", rule);
        }
    }

    @Test
    void tickedRowsMustBeBetweenOneAndTheConfiguredLimit() {
        // The script saves once with nothing ticked, then again with three rows ticked.
        String script = String.join("\n",
                "open eafc_batch_manual_review type=0 pkIds=[5001,5002]",
                "click eafc_save",
                "set eafc_manualcheck true 0",
                "set eafc_manualcheck true 1",
                "set eafc_manualcheck true 3",
                "click eafc_save");
        // A limit of 2 makes the three-row save exceed it.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
        param.set("eafc_configkey", "eafc_manualreview_count");
        param.set("eafc_configvalue", "2");
        SaveServiceHelper.save(new DynamicObject[] {param});
        String out = Console.run(script);
        // Both tips appear in one run, one from each save.
        assertTrue(out.contains("tip: 请至少勾选一条数据！"), out);
        assertTrue(out.contains("tip: 可进行人工复核的数据勾选不能超过2条！"), out);

        // The store is rebuilt so that the earlier limit of 2 is gone before the non-numeric limit
        // is saved.
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
        param = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
        param.set("eafc_configkey", "eafc_manualreview_count");
        // The value "3条" is not purely digits, so the save is refused with a tip.
        param.set("eafc_configvalue", "3条");
        SaveServiceHelper.save(new DynamicObject[] {param});
        out = Console.run(script);
        assertTrue(out.contains("tip: 批量人工复核勾选的最大条数为：3条，不为纯数字，请重新配置！"), out);
        // Neither refused save wrote a review record.
        assertEquals(0, BusinessDataServiceHelper.load("eafc_reviewrecord", "id", new QFilter[0]).length);
    }
}

/*
 * Builds a grid of inspection findings for a batch of bills and lets the user mark strict-control
 * findings as manually reviewed. The opener passes a "type" custom param ("1" for invoices, "0"
 * for base bills) and a "pkIds" array. initView loads each bill, reads the four detail tag JSON
 * strings of its inspection result, and turns each finding into an eafc_entryentity row through
 * setInspectEntity and setEntityValue. On save, the ticked count is checked against a configured
 * limit. batchManualReview then removes each reviewed item from its tag JSON, lowers the strict
 * count, recomputes the result text through saveInspectResult, may advance the bill's status
 * through manualCheckPass, saves everything and rebuilds the grid by calling initView again.
 */
package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.syset.formplugin.inspect.InspectDetailTipsFormPlugin;
import kd.eafc.syset.helper.EafcReviewRecordHelper;

/**
 * Keeps no per-form state in fields; row data lives in the form model's eafc_entryentity grid, and
 * the bill ids are read from the form's custom params each time they are needed.
 */
public class BatchManualReviewFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(InspectDetailTipsFormPlugin.class);

    /**
     * Deal codes that are never offered for review. setEntityValue drops a row whose deal value
     * equals one of these exactly, even at level 1. The match is case-sensitive, so a lower-case
     * code in the JSON is not caught here.
     */
    private static final List<String> UN_MANUAL_CHECK_LIST = Stream.of(
            "JS1_8_0",
            "JS1_8_1",
            "JS2_7_1",
            "JS2_8_0",
            "JS2_8_1",
            "JS3_4",
            "GD3_4_0",
            "GD3_4_1",
            "GDJ3_4_0",
            "GDJ3_4_1",
            "GDJ3_4_2").collect(Collectors.toList());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the control keys tested in click, or the buttons raise no click
        // event to this plugin.
        this.addClickListeners("eafc_refresh", "eafc_save", "eafc_close");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are built once when the form's data is first created; batchManualReview calls
        // initView again after clearing the grid, to show what is still open.
        initView();
    }

    /**
     * Both branches behave alike and differ only in the entity each pk id is loaded from; a type
     * other than "0" or "1" leaves the grid empty. A missing bill, or a bill whose check result
     * equals the localized check-failed text, shows a tip and returns at once. The pk ids after it
     * then get no rows, while rows already added for earlier ids stay.
     */
    public void initView() {
        String type = this.getView().getFormShowParameter().getCustomParam("type");
        JSONArray pkIds = this.getView().getFormShowParameter().getCustomParam("pkIds");
        if ("1".equals(type)) {
            for (Object pkId : pkIds) {
                DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkId, "eafc_invoice");
                if (baseBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("找不到当前单据信息", "BatchManualReviewFormPlugin_0", "eafc-syset"));
                    return;
                }
                String inspectResult = baseBill.getString("eafc_check_result");
                if (StringUtil.isNotEmpty(inspectResult) && ResManager.loadKDString("检测失败", "BatchManualReviewFormPlugin_1", "eafc-syset").equals(inspectResult)) {
                    this.getView().showTipNotification(ResManager.loadKDString("检测失败单据无详情展示", "BatchManualReviewFormPlugin_2", "eafc-syset"));
                    return;
                }
                // init skips a null or 0 id, so a bill with no linked detail adds no rows and no
                // tip.
                Long detailPkValue = baseBill.getLong("eafc_inspect_detail");
                init(baseBill, detailPkValue);
            }
        } else if ("0".equals(type)) {
            for (Object pkId : pkIds) {
                DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkId, "eafc_base_bill");
                if (baseBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("找不到当前单据信息", "BatchManualReviewFormPlugin_0", "eafc-syset"));
                    return;
                }
                String inspectResult = baseBill.getString("eafc_check_result");
                if (StringUtil.isNotEmpty(inspectResult) && ResManager.loadKDString("检测失败", "BatchManualReviewFormPlugin_1", "eafc-syset").equals(inspectResult)) {
                    this.getView().showTipNotification(ResManager.loadKDString("检测失败单据无详情展示", "BatchManualReviewFormPlugin_2", "eafc-syset"));
                    return;
                }
                Long detailPkValue = baseBill.getLong("eafc_inspect_detail");
                init(baseBill, detailPkValue);
            }
        }
    }

    /**
     * Feeds the four category tag strings into the grid in a fixed order: real, complete, usable,
     * safe, so each category's rows follow the previous one's. The grid view is refreshed once at
     * the end, not per row.
     */
    public void init(DynamicObject baseBill, Long detailId) {
        if (detailId == null || detailId == 0L) {
            // 无检测详情
            return;
        }
        // The filter goes through the detail entry's id, so the query targets the parent
        // eafc_four_inspect_result record, and the selected detail fields are read back under the
        // same eafc_inspect_detail. prefixed names.
        QFilter idFilter = new QFilter("eafc_inspect_detail.id", "=", detailId);
        DynamicObject inspectDetailObj
                = QueryServiceHelper.queryOne(
                "eafc_four_inspect_result",
                "eafc_inspect_detail.eafc_real_check_detail_tag,"+
                "eafc_inspect_detail.eafc_complete_detail_tag,"+
                "eafc_inspect_detail.eafc_usable_check_detail_tag,"+
                "eafc_inspect_detail.eafc_safe_check_detail_tag, " +
                "eafc_inspect_detail.eafc_file_code, " +
                "eafc_inspect_detail.eafc_period, " +
                "eafc_inspect_detail.eafc_strict_item_num, " +
                "eafc_inspect_detail.eafc_serious_item_num," +
                "eafc_inspect_detail.eafc_mild_item_num, " +
                "eafc_inspect_detail.eafc_base_billid," +
                "eafc_check_type," +
                "eafc_result," +
                "eafc_manual_items",
                idFilter.toArray());

        // A detail id that matches nothing shows a tip for this bill only; initView goes on to the
        // next pk id.
        if (inspectDetailObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前文件无检测详情", "BatchManualReviewFormPlugin_3", "eafc-syset"));
            return;
        }

        // 真实性检测明细
        String realInspectDetailStr = inspectDetailObj.getString("eafc_inspect_detail.eafc_real_check_detail_tag");
        setInspectEntity(baseBill, detailId, realInspectDetailStr);

        // 完整性检测明细
        String completeInspectDetailStr = inspectDetailObj.getString("eafc_inspect_detail.eafc_complete_detail_tag");
        setInspectEntity(baseBill, detailId, completeInspectDetailStr);

        // 可用性检测明细
        String usableInspectDetailStr = inspectDetailObj.getString("eafc_inspect_detail.eafc_usable_check_detail_tag");
        setInspectEntity(baseBill, detailId, usableInspectDetailStr);

        // 安全性检测明细
        String safeInspectDetailStr = inspectDetailObj.getString("eafc_inspect_detail.eafc_safe_check_detail_tag");
        setInspectEntity(baseBill, detailId, safeInspectDetailStr);
        this.getView().updateView("eafc_entryentity");
    }

    /**
     * Each tag string is a JSON array of groups, each with an integer level and a detail array. A
     * null or empty string, or one that parses to an empty array, adds nothing. A group with no
     * level reads as 0 through getIntValue and falls into the default branch, as does any level
     * other than 1, 2 or 3.
     */
    private void setInspectEntity(DynamicObject baseBill, Long detailId, String inspectStr) {
        if (StringUtils.isEmpty(inspectStr)) {
            return;
        }
        JSONArray inspectJsonArray = JSON.parseArray(inspectStr);
        if (inspectJsonArray == null || inspectJsonArray.size() == 0) {
            return;
        }

        for (int i = 0; i < inspectJsonArray.size(); i++) {
            JSONObject inspectJson = inspectJsonArray.getJSONObject(i);
            int level = inspectJson.getIntValue("level");
            JSONArray inspectDetails = inspectJson.getJSONArray("detail");
            if (inspectDetails == null || inspectDetails.isEmpty()) {
                continue;
            }

            switch (level) {
                case 1:
                    // This label text is also what manualCheck compares against to recognise
                    // strict-control rows, so both lookups must keep the same resource key and
                    // text.
                    setEntityValue(baseBill, detailId, inspectDetails, inspectJson, ResManager.loadKDString("严格管控(必须处理)","BatchManualReviewFormPlugin_4", "eafc-syset"), level);
                    break;
                case 2:
                    setEntityValue(baseBill, detailId, inspectDetails, inspectJson, ResManager.loadKDString("重度提醒(选择性处理)","BatchManualReviewFormPlugin_5", "eafc-syset"), level);
                    break;
                case 3:
                    setEntityValue(baseBill, detailId, inspectDetails, inspectJson, ResManager.loadKDString("轻度提醒(选择性处理)","BatchManualReviewFormPlugin_6", "eafc-syset"), level);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds one grid row per detail element and copies the bill's id, file code, sign and the names
     * of archive org, book type and business type onto each row. The row alone is then enough for
     * batchManualReview to reload the bill and its inspection result.
     */
    private void setEntityValue(DynamicObject baseBill, Long detailId, JSONArray inspectDetails, JSONObject inspectJson, String inspectType, int level) {
        for (int j = 0; j < inspectDetails.size(); j++) {
            JSONObject inspectDetail;
            if (inspectDetails.get(j) instanceof JSONObject) {
                inspectDetail = inspectDetails.getJSONObject(j);
            } else {
                // A plain-string detail becomes an object with only "result". It has no "deal", so
                // it keeps its row with no handling way or operate key, and it cannot be reviewed.
                inspectDetail = new JSONObject();
                inspectDetail.put("result", inspectDetails.getString(j));
            }
            // The row is created before its code is checked. A row with a deal code is removed
            // again when the code is in UN_MANUAL_CHECK_LIST or the level is not 1, so only
            // strict-control items stay reviewable. A row without a deal code stays at any level,
            // with its review box disabled.
            int rowIndex = this.getModel().createNewEntryRow("eafc_entryentity");
            // billid and eafc_inspect_detail are the two values batchManualReview reads back by
            // row index to reload the bill and the inspection result.
            this.getModel().setValue("billid", baseBill.get("id"), rowIndex);
            this.getModel().setValue("eafc_inspect_detail", detailId, rowIndex);
            this.getModel().setValue("fileno", baseBill.get("eafc_file_code"), rowIndex);
            this.getModel().setValue("filesign", baseBill.get("eafc_file_sign"), rowIndex);
            this.getModel().setValue("eafc_arcorg", baseBill.get("eafc_arcorg.name"), rowIndex);
            this.getModel().setValue("eafc_book_type", baseBill.get("eafc_book_type.name"), rowIndex);
            this.getModel().setValue("businesstype", baseBill.get("eafc_business.name"), rowIndex);
            this.getModel().setValue("eafc_inspect_type", inspectType, rowIndex);
            // The deal code is shown as the inspect item; manualCheck later matches its
            // upper-cased form against the JS1 to JS4 prefixes, and removeDealItem matches it
            // against the JSON.
            this.getModel().setValue("eafc_inspect_item", inspectDetail.getString("deal"), rowIndex);
            this.getModel().setValue("eafc_inspect_result", inspectDetail.getString("result"), rowIndex);
            String dealOperateId = inspectDetail.getString("deal");
            if (StringUtils.isNotBlank(dealOperateId)) {
                InspectDealOperateEnum inspectDealOperateEnum = InspectDealOperateEnum.getOperateEnum(dealOperateId);

                //处理方式步骤
                this.getModel().setValue("eafc_handle_way", inspectDealOperateEnum.getDealStep(), rowIndex);

                //操作方式
                String operateStr =  inspectDealOperateEnum.getOperate();
                this.getModel().setValue("eafc_operate_key",  operateStr, rowIndex);

                // The row was appended a moment ago, so rowIndex still points at it when it is
                // deleted. Example: a level 1 detail with deal JS1_8_0 is removed by the list,
                // while a level 1 detail with deal JS1_2 stays with its handling way and operate
                // key set.
                if (UN_MANUAL_CHECK_LIST.contains(dealOperateId) || level != 1) {
                    this.getModel().deleteEntryRow("eafc_entryentity", rowIndex);
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "eafc_manualcheck");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // Refresh only clears every tick in the grid; it does not reload rows from the database.
        if ("eafc_refresh".equals(key)) {

            // 刷新取消勾选的复核条目
            int count = this.getModel().getEntryRowCount("eafc_entryentity");
            for (int i = 0; i < count; i++) {
                this.getModel().setValue("eafc_manualcheck", false, i);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "BatchManualReviewFormPlugin_7", "eafc-syset"));
        } else if ("eafc_save".equals(key)) {
            // The limit check counts every ticked row, including rows whose is_manualcheck is
            // already 1, which batchManualReview later passes over.
            DynamicObjectCollection eafcEntity = this.getModel().getEntryEntity("eafc_entryentity");
            int reviewNum = 0;
            int selectedNum = 0;
            for (int i = 0; i < eafcEntity.size(); i++) {
                DynamicObject rowEntity = eafcEntity.get(i);
                if (rowEntity.getString("eafc_manualcheck").equals("true")) {
                    selectedNum++;
                }
            }
            if (selectedNum == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条数据！", "BatchManualReviewFormPlugin_8", "eafc-syset"));
                return;
            } else {
                // 从系统参数配置获取当前能支持人工复核的最大条数
                String value = ConfigHelper.getValue("eafc_manualreview_count");
                // 当参数配置不为空时进行
                if (value != null && !value.trim().isEmpty()) {
                    // The configured limit must be all digits. Example: "50" allows up to 50
                    // ticked rows; "5a" or "-3" is rejected with a tip and nothing is saved; "0"
                    // rejects every save, since at least one row is ticked by this point.
                    if (!value.matches("\\d+")) {
                        this.getView().showTipNotification("批量人工复核勾选的最大条数为：" + value + "，不为纯数字，请重新配置！");
                        return;
                    } else {
                        int maxNum = Integer.parseInt(value);
                        if (selectedNum > maxNum) {
                            this.getView().showTipNotification("可进行人工复核的数据勾选不能超过" + maxNum + "条！");
                            return;
                        }
                    }
                } else {
                    // With no configured value, or only blanks, the limit falls back to 30 ticked
                    // rows.
                    if (selectedNum > 30) {
                        this.getView().showTipNotification("可进行人工复核的数据勾选不能超过30条！");
                        return;
                    }
                }
            }

            // The whole grid is passed, not only the ticked rows; batchManualReview does its own
            // filtering by tick and review state.
            batchManualReview(eafcEntity);
        }
    }

    /**
     * Resolves the bill from the form's eafc_base_billid value, not from a grid row.
     * eafc_base_bill is checked before eafc_invoice, so an id present in both resolves to the base
     * bill. A null or 0 id, an id found in neither entity, or a bill without a business category
     * code each shows a tip and yields null.
     */
    private DynamicObject getBaseBill() {
        String type = this.getView().getFormShowParameter().getCustomParam("type");
        JSONArray pkIds = this.getView().getFormShowParameter().getCustomParam("pkIds");
        for (Object o : pkIds) {
        }
        Object idObj = this.getModel().getValue("eafc_base_billid");
        if (idObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到基表的id", "BatchManualReviewFormPlugin_10", "eafc-syset"));
            return null;
        }
        Long id = Long.parseLong(idObj.toString());
        if (id == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到基表的id", "BatchManualReviewFormPlugin_10", "eafc-syset"));
            return null;
        }
        QFilter idFilter = new QFilter("id", "=", id);
        boolean exist = QueryServiceHelper.exists("eafc_base_bill", idFilter.toArray());
        DynamicObject baseBillObj = null;
        if (exist) {
            baseBillObj = BusinessDataServiceHelper.loadSingle(id, "eafc_base_bill");
        } else {
            exist = QueryServiceHelper.exists("eafc_invoice", idFilter.toArray());
            if (exist) {
                baseBillObj = BusinessDataServiceHelper.loadSingle(id, "eafc_invoice");
            }
        }
        if (baseBillObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到基表信息", "BatchManualReviewFormPlugin_11", "eafc-syset"));
            return null;
        }

        String category = baseBillObj.getString("eafc_business.eafc_fcategory_code");
        if (StringUtils.isEmpty(category)) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到基表的三级门类", "BatchManualReviewFormPlugin_12", "eafc-syset"));
            return null;
        }
        return baseBillObj;
    }

    /**
     * Whether bills are invoices is decided once from the "type" custom param ("1" invoices), as
     * in initView, and every ticked row is loaded from that one entity. For
     * each ticked, unreviewed row, this updates the detail, manual items and result, saves the
     * bill, and records behavior and a review record.
     */
    public void batchManualReview(DynamicObjectCollection eafcEntity) {
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        boolean isInvoice = false;
        if ("1".equals(type)) {
            isInvoice = true;
        }

        // Counts only rows whose save path finished without an exception; it drives the final
        // success tip.
        int selectRowCount = 0;

        for (int i = 0; i < eafcEntity.size(); i++) {
            DynamicObject rowEntity = eafcEntity.get(i);
            // 未复核且勾选的明细项进行人工复核
            if (!rowEntity.getString("is_manualcheck").equals("1") && "true".equals(rowEntity.getString("eafc_manualcheck"))) {
                // Values are read from the model by row index i, which lines up with eafcEntity
                // because both come from the same eafc_entryentity grid.
                Object billId = this.getModel().getValue("billid", i);
                Object detailId = this.getModel().getValue("eafc_inspect_detail", i);
                DynamicObject baseBill;
                if (isInvoice) {
                    baseBill = BusinessDataServiceHelper.loadSingle(billId, "eafc_invoice");
                } else {
                    baseBill = BusinessDataServiceHelper.loadSingle(billId, "eafc_base_bill");
                }

                // The result is loaded as a full data object, not a query row, so it can be
                // changed and saved. detailObj is taken from its eafc_inspect_detail collection,
                // so the changes manualCheck makes to detailObj are carried by the save inside
                // saveInspectResult.
                QFilter qFilter = new QFilter("eafc_inspect_detail.id", "=", Long.valueOf(detailId.toString()));
                DynamicObject inspectResult = BusinessDataServiceHelper.loadSingle("eafc_four_inspect_result", qFilter.toArray());//检测结果
                DynamicObjectCollection inspectDetail = inspectResult.getDynamicObjectCollection("eafc_inspect_detail");//检测详情

                List<String> manualCheckItem = new ArrayList<>();

                DynamicObject detailObj = null;
                for (DynamicObject detailItem : inspectDetail) {
                    if (detailItem.getLong("id") == Long.parseLong(detailId.toString())) {
                        detailObj = detailItem;
                        break;
                    }
                }
                // Existing manual items are kept and the new code is appended with no
                // de-duplication, so a code already in the list is added again. Blank pieces, such
                // as the middle one from "JS1_2,,JS2_3", are dropped later when the list is
                // joined.
                if (!(baseBill.getString("eafc_manual_items") == null)) {
                    List<String> existingManualItemList = new ArrayList<>(Arrays.asList(baseBill.getString("eafc_manual_items").split(",")));
                    manualCheckItem.addAll(existingManualItemList);
                }

                //置为人工复核
                manualCheck(rowEntity, detailObj);
                manualCheckItem.add(rowEntity.getString("eafc_inspect_item").toUpperCase());

                if (detailObj == null) {
                    return;
                }
                // The counts are read after manualCheck, so strictNum already reflects this row's
                // item being cleared. Example: a detail holding 1 strict item drops to 0 here, and
                // the bill goes through manualCheckPass.
                int strictNum = detailObj.getInt("eafc_strict_item_num");
                int seriousNum = detailObj.getInt("eafc_serious_item_num");
                int mildNum = detailObj.getInt("eafc_mild_item_num");
                log.info("复核完成,严格项数：{},重度项数：{},轻度项数：{},检测id：{}", strictNum, seriousNum, mildNum, Long.valueOf(detailId.toString()));

                // Passing needs only zero strict items; serious and mild counts do not block it.
                // Status changes are made on baseBill in memory and written by the bill save
                // below.
                if (strictNum == 0) {
                    manualCheckPass(baseBill);
                }

                // Everything from here to the review record sits in one try. A failure on one row
                // shows an error naming its 1-based row number, and the loop goes on with the next
                // row.
                try {
                    // 更新人工复核结果
                    String resultJsonStr = saveInspectResult(inspectResult, strictNum, seriousNum, mildNum);
                    // The bill's eafc_check_result gets the same summary text that was just
                    // written to the inspection result.
                    baseBill.set("eafc_check_result", resultJsonStr);
                    // When no findings remain at any level, the bill's link to its detail is set
                    // to 0, so the next initView adds no rows for it.
                    if (ResManager.loadKDString("检测通过", "BatchManualReviewFormPlugin_14", "eafc-syset").equals(resultJsonStr)) {
                        //  清空检测信息
                        baseBill.set("eafc_inspect_detail", 0L);
                        QFilter clearFilter = new QFilter("eafc_inspect_detail.id", "=", Long.valueOf(detailId.toString()));
                    }

                    log.info("人工复核结束,文件编号：{},复核结果:{}", baseBill.getString("eafc_file_code"), resultJsonStr);
                    List<String> fliterItems = manualCheckItem.stream()
                            .filter(s -> s != null && !s.trim().isEmpty())
                            .collect(Collectors.toList());
                    // Example: existing "JS1_1" plus a reviewed item js2_3 gives "JS1_1,JS2_3",
                    // since the new code was upper-cased when it was added.
                    baseBill.set("eafc_manual_items", String.join(",", fliterItems));
                    // Invoices are saved directly, while base bills are written through
                    // VolumeUtil.syncBaseBillData.
                    if (isInvoice) {
                        SaveServiceHelper.save(new DynamicObject[]{baseBill});
                    } else {
                        VolumeUtil.syncBaseBillData(new DynamicObject[]{baseBill});
                    }

                    // The behavior log and the review record run only after the bill write
                    // returns, so a failed write skips both.
                    BehaviorSaveService.saveBehavior(new DynamicObject[]{baseBill}, FpyBehaviorLogConstant.Behavior.VAR_2.getValue());

                    EafcReviewRecordHelper helper = new EafcReviewRecordHelper();
                    helper.saveReviewRecord(baseBill, rowEntity);
                    selectRowCount++;
                } catch (Exception e) {
                    log.error("人工复核结果保存报错：", e);
                    this.getView().showErrorNotification(ResManager.loadKDString("第", "BatchManualReviewFormPlugin_15", "eafc-syset")
                            + (i + 1) + ResManager.loadKDString("行数据复核失败！", "BatchManualReviewFormPlugin_16", "eafc-syset"));
                }
            }
        }
        if (selectRowCount > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复检完成，成功复核", "BatchManualReviewFormPlugin_17", "eafc-syset") + selectRowCount + ResManager.loadKDString("条数据！", "BatchManualReviewFormPlugin_18", "eafc-syset"));
        }

        // The grid is emptied and rebuilt from the database with the same type and pkIds. Reviewed
        // strict items that were pruned from the tag JSON no longer appear, and all ticks start
        // cleared.
        this.getModel().deleteEntryData("eafc_entryentity");
        initView();
    }

    /**
     * Only rows labelled as strict control change anything; other rows pass through untouched. The
     * item code's prefix picks which of the four tag fields holds it, removeDealItem prunes the
     * matching entries, and the strict count drops by one, floored at 0. Example: item JS1_3
     * matches JS1, is pruned from eafc_real_check_detail_tag, and a count of 2 becomes 1.
     */
    private void manualCheck(DynamicObject rowEntity, DynamicObject detail) {
        if (detail == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到检测详情,请重试", "BatchManualReviewFormPlugin_19", "eafc-syset"));
            return;
        }
        Map<String, String> prefixToFieldMap = new HashMap<>();
        prefixToFieldMap.put("JS1", "eafc_real_check_detail_tag");
        prefixToFieldMap.put("JS2", "eafc_complete_detail_tag");
        prefixToFieldMap.put("JS3", "eafc_usable_check_detail_tag");
        prefixToFieldMap.put("JS4", "eafc_safe_check_detail_tag");

        // 严格管控项复核时，从对应检测明细中移除该项并减少严格管控项数
        if (ResManager.loadKDString("严格管控(必须处理)", "BatchManualReviewFormPlugin_4", "eafc-syset").equals(rowEntity.getString("eafc_inspect_type"))) {
            String inspcetItem = rowEntity.getString("eafc_inspect_item").toUpperCase();
            String matchedField = null;
            JSONArray filteredArray = null;
            // A code with no JS1 to JS4 prefix matches no entry, and then neither the tags nor the
            // count change. An empty tag string also returns early and leaves the count as it was.
            for (Map.Entry<String, String> entry : prefixToFieldMap.entrySet()) {
                if (inspcetItem.startsWith(entry.getKey())) {
                    String fieldName = entry.getValue();
                    String detailTagStr = detail.getString(fieldName);
                    if (StringUtil.isEmpty(detailTagStr)) {
                        return;
                    }
                    JSONArray detailTagArray = JSONArray.parseArray(detailTagStr);
                    removeDealItem(detailTagArray, inspcetItem);
                    matchedField = fieldName;
                    filteredArray = detailTagArray;
                    break;
                }
            }

            // The count is lowered once per reviewed row, whether or not removeDealItem found a
            // matching entry in the JSON.
            if (matchedField != null && filteredArray != null) {
                int current = detail.getInt("eafc_strict_item_num");
                log.info("复核前严格管控项数：{}", current);
                detail.set(matchedField, filteredArray.toJSONString());
                detail.set("eafc_strict_item_num", Math.max(0, current - 1));
                log.info("复核后严格管控项数：{}", detail.getInt("eafc_strict_item_num"));
            }
        }
        return;
    }

    /**
     * 严格管控项全部复核后，更新基表检测状态并按规则流转数据状态
     */
    private void manualCheckPass(DynamicObject baseBill) {
        // 获取三级门类
        DynamicObject businessTypeObj = baseBill.getDynamicObject("eafc_business");
        // Without a business type, nothing is changed on the bill, not even the inspect status.
        if (businessTypeObj == null) {
            log.info("四性检测-updateBaseBillStatus:找不到base_bill表的三级门类");
            return;
        }

        // 更新基表状态
        baseBill.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_1.getValue());

        // 更新基表数据状态
        String dataStauts = baseBill.getString("eafc_data_stauts");
        // Data status moves only from VAR_12, and only when the register-confirm setting is off.
        // In either other case the bill keeps its data status but still carries the new inspect
        // status.
        if (!EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(dataStauts)) {
            log.info("批量人工复核通过-数据状态非已接收不流转，文件编号：{}，当前数据状态：{}", baseBill.getString("eafc_file_code"), dataStauts);
            return;
        }
        if (ConfigHelper.getSysConfig("eafc_register_confirm")) {
            // 启用了登记确认参数，此处不处理流转
            log.info("已启用登记确认参数，批量人工复核通过后不自动流转，文件编号：{}", baseBill.getString("eafc_file_code"));
            return;
        }
        // Example: a business type code that matches DY, HD or FP counts as an original voucher
        // and goes to VAR_3 with no category lookup. Any other code goes to VAR_3 only if the
        // default scheme's management standard aggregates by file, and to VAR_2 otherwise.
        int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
        BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
        // 是否原始凭证类
        boolean isOriginalVoucher = businessTypeConfig.isMatch(businessTypeCode, "DY")
                || businessTypeConfig.isMatch(businessTypeCode, "HD")
                || businessTypeConfig.isMatch(businessTypeCode, "FP");
        // 是否文件级聚合
        boolean isFileLevel = false;
        if (!isOriginalVoucher){
            // A failure in the category lookup is logged and leaves isFileLevel false, as does a
            // null standard, which sends the bill to VAR_2.
            try {
                CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
                CategoryScheme categoryScheme = cateHelper.defaultScheme();
                ManagementStandard managementStandard = categoryScheme.getManagementStandard(businessTypeObj.getLong("id"));
                if (managementStandard != null) {
                    isFileLevel = ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(managementStandard.getAggregLevel());
                }
            } catch (Exception e){
                log.error("人工复核-获取聚合层次异常", e);
            }
        }
        if (!isOriginalVoucher && !isFileLevel) {
            // 非原始凭证类且非文件级
            baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        } else {
            // 原始凭证类或文件级
            baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
        }
        log.info("批量人工复核通过-状态流转，文件编号：{}，原数据状态：{}，流转后数据状态：{}，是否原始凭证：{}，是否文件级：{}",
                baseBill.getString("eafc_file_code"), dataStauts, baseBill.getString("eafc_data_stauts"), isOriginalVoucher, isFileLevel);
    }

    /**
     * Builds the summary text from the three counts, stores it and a warning level on the
     * inspection result, saves that record, and returns the text. The level is the most severe
     * non-zero count: 1 for strict, 2 for serious, 3 for mild. When all counts are zero or
     * negative, the level is 0 and the text becomes the localized pass text. Example: counts 0, 2
     * and 1 give the serious part followed by the mild part, with the trailing comma removed, and
     * level 2.
     */
    public static String saveInspectResult(DynamicObject inspectResult, int strictNum, int seriousNum, int mildNum) {
        String inspectResultStr = "";
        int highestLevel = 0;
        if (strictNum > 0) {
            inspectResultStr = ResManager.loadKDString("严格管控:", "BatchManualReviewFormPlugin_20", "eafc-syset").concat(String.valueOf(strictNum)).concat(ResManager.loadKDString("项未通过,", "BatchManualReviewFormPlugin_21", "eafc-syset"));
            highestLevel = 1;
        }
        if (seriousNum > 0) {
            inspectResultStr = inspectResultStr.concat(ResManager.loadKDString("重度提醒:", "BatchManualReviewFormPlugin_22", "eafc-syset")).concat(String.valueOf(seriousNum)).concat(ResManager.loadKDString("项,", "BatchManualReviewFormPlugin_23", "eafc-syset"));
            if (strictNum <= 0) {
                highestLevel = 2;
            }
        }
        if (mildNum > 0) {
            inspectResultStr = inspectResultStr.concat(ResManager.loadKDString("轻度提醒:", "BatchManualReviewFormPlugin_24", "eafc-syset")).concat(String.valueOf(mildNum)).concat(ResManager.loadKDString("项,", "BatchManualReviewFormPlugin_23", "eafc-syset"));
            if (strictNum <= 0 && seriousNum <= 0) {
                highestLevel = 3;
            }
        }
        // Each part ends with a comma, so only the last one is stripped; an empty string is left
        // as it is until the pass text replaces it.
        if (StringUtils.isNotEmpty(inspectResultStr) && inspectResultStr.endsWith(",")) {
            inspectResultStr = inspectResultStr.substring(0, inspectResultStr.length() - 1);
        }
        if (highestLevel == 0) {
            inspectResultStr = ResManager.loadKDString("检测通过", "BatchManualReviewFormPlugin_14", "eafc-syset");
        }
        inspectResult.set("eafc_result_warn_level", String.valueOf(highestLevel));
        inspectResult.set("eafc_result", inspectResultStr);
        // The save writes the whole result record, including changes already made to its detail
        // entries by manualCheck.
        inspectResult.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{inspectResult});
        return inspectResultStr;
    }

    /**
     * Walks the array backwards so that removing an entry does not shift entries not yet visited.
     * The matching elements of each entry's "detail" array are removed, and an entry left with no
     * detail is removed. The comparison is case-sensitive against the upper-cased item code, so a
     * deal code stored in lower case in the JSON is never removed.
     */
    private void removeDealItem(JSONArray array, String dealItem) {
        for (int i = array.size() - 1; i >= 0; i--) {
            JSONObject item = array.getJSONObject(i);
            JSONArray detail = item.getJSONArray("detail");
            if (detail == null || detail.isEmpty()) {
                continue;
            }
            // Plain-string detail elements are never removed, since only JSONObject elements are
            // compared.
            detail.removeIf(d -> d instanceof JSONObject && dealItem.equals(((JSONObject) d).getString("deal")));
            if (detail.isEmpty()) {
                array.remove(i);
            }
        }
    }
}

/*
 * Shows the detail of one four-property inspection result (real, complete, usable, safe) for a
 * base bill or invoice, and lets a user manually review the strict-control items. When the form is
 * created, the detail id comes from the show parameters. initView reads the result row, fills the
 * header labels, and adds grid rows through setInspectEntity and setEntityValue. It also stores
 * eafc_base_billid in the model, which getBaseBill later reads to load the bill. On save, each
 * ticked row goes through manualCheck, which strips the item from the stored tag JSON and lowers
 * the strict count. saveInspectResult then rewrites the summary and the bill is saved, with
 * manualCheckPass advancing its status once no strict item is left. In initialize, a package-data
 * listener uses each row's eafc_operate_key to decide which operation-column items are shown.
 */
package kd.eafc.syset.formplugin.inspect;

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
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.syset.helper.EafcReviewRecordHelper;

/**
 * 查看检测详情
 */
public class InspectDetailTipsFormPlugin extends AbstractFormPlugin {
    /**
     * Used as the entry collection key in queries, and also as a field name on the base bill when
     * refresh and save read back the detail id to rebuild the grid.
     */
    private static final String INSPECT_DETAIL_ENTITY = "eafc_inspect_detail";
    private static final Log log = LogFactory.getLog(InspectDetailTipsFormPlugin.class);

    // 无需人工复核的检测项
    private static final List<String> UN_MANUAL_CHECK_LIST = Stream
        .of("JS1_8_0", "JS1_8_1", "JS2_7_1", "JS2_8_0", "JS2_8_1", "JS3_4", "GD3_4_0", "GD3_4_1", "GDJ3_4_0",
            "GDJ3_4_1", "GDJ3_4_2")
        .collect(Collectors.toList());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("eafc_refresh", "eafc_save");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("eafc_refresh".equals(key)) {
            DynamicObject baseBillObj = getBaseBill();
            // Rows are cleared before the bill check, so a missing bill leaves an empty grid after
            // its tip has been shown.
            this.getModel().deleteEntryData("eafc_entity");
            if (baseBillObj == null) {
                return;
            }
            // Refresh reloads from the detail id held on the bill, not the id passed when the form
            // was opened.
            this.initView(baseBillObj.getLong(INSPECT_DETAIL_ENTITY));
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "InspectDetailTipsFormPlugin_0", "eafc-syset", new Object[0]));
        } else if ("eafc_save".equals(key)) {
            Long detailId = this.getView().getFormShowParameter().getCustomParam("detailId");
            String preListPageId = this.getView().getFormShowParameter().getCustomParam("preListPage");
            this.getView().getView(preListPageId);
            // Filtering on the entry id returns the parent result row, whose full entry collection
            // is then searched for the matching entry.
            QFilter qFilter = new QFilter("eafc_inspect_detail.id", "=", detailId);
            DynamicObject inspectResult =
                BusinessDataServiceHelper.loadSingle("eafc_four_inspect_result", qFilter.toArray());
            if (inspectResult == null) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到检测详情,请重试",
                    "InspectDetailTipsFormPlugin_15", "eafc-syset", new Object[0]));
                return;
            }
            DynamicObjectCollection inspectDetail =
                inspectResult.getDynamicObjectCollection("eafc_inspect_detail");
            DynamicObject detailObj = null;
            // If no entry matches, detailObj stays null and each ticked row makes manualCheck show
            // its tip before the null check below ends the save.
            for (DynamicObject detailItem : inspectDetail) {
                if (detailItem.getLong("id") == detailId) {
                    detailObj = detailItem;
                    break;
                }
            }
            DynamicObjectCollection eafcEntity = this.getModel().getEntryEntity("eafc_entity");
            List<String> manualCheckItem = new ArrayList<>();
            DynamicObject baseBill = this.getBaseBill();
            if (baseBill == null) {
                return;
            }
            // Codes stored by earlier reviews are kept, so the saved list grows across reviews;
            // blank parts from split are dropped before saving.
            if (baseBill.getString("eafc_manual_items") != null) {
                List<String> existingManualItem =
                    new ArrayList<>(Arrays.asList(baseBill.getString("eafc_manual_items").split(",")));
                manualCheckItem.addAll(existingManualItem);
            }

            int selectRowCount = 0;
            for (int i = 0; i < eafcEntity.size(); i++) {
                DynamicObject rowEntity = eafcEntity.get(i);
                // The checkbox value is compared as the string "true".
                if ("true".equals(rowEntity.getString("eafc_manualcheck"))) {
                    this.manualCheck(rowEntity, detailObj);
                    manualCheckItem.add(rowEntity.getString("eafc_inspect_item").toUpperCase());
                    selectRowCount++;
                }
            }
            if (detailObj == null) {
                return;
            }

            // These counts are read after manualCheck has lowered the strict count once per ticked
            // strict row; for example, 2 strict items with both rows ticked leaves 0.
            int strictNum = detailObj.getInt("eafc_strict_item_num");
            int seriousNum = detailObj.getInt("eafc_serious_item_num");
            int mildNum = detailObj.getInt("eafc_mild_item_num");
            log.info("复核完成,严格项数：{},重度项数：{},轻度项数：{},检测id：{}", strictNum, seriousNum, mildNum, detailId);
            // Returning here happens before any save, so nothing from this click is persisted.
            if (selectRowCount == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条数据！", "InspectDetailTipsFormPlugin_1",
                    "eafc-syset", new Object[0]));
                return;
            }
            // manualCheckPass only changes the bill in memory; the saves inside the try block
            // persist it.
            if (strictNum == 0) {
                // 严格性问题为0，即达到检测通过的条件
                this.manualCheckPass(baseBill);
            }
            try {
                // This save writes the whole result object, including the entry whose tag JSON and
                // strict count manualCheck edited; the summary text is copied onto the bill.
                String resultJsonStr = this.saveInspectResult(inspectResult, strictNum, seriousNum, mildNum);
                baseBill.set("eafc_check_result", resultJsonStr);
                // 过滤掉空字符串
                List<String> fliterItems = manualCheckItem.stream()
                    .filter(s -> s != null && !s.trim().isEmpty())
                    .collect(Collectors.toList());
                baseBill.set("eafc_manual_items", String.join(",", fliterItems));
                // Invoices are saved directly, while other bill types go through VolumeUtil's
                // sync.
                if ("eafc_invoice".equals(baseBill.getDataEntityType().getName())) {
                    SaveServiceHelper.save(new DynamicObject[] {baseBill});
                } else {
                    VolumeUtil.syncBaseBillData(new DynamicObject[] {baseBill});
                }

                BehaviorSaveService.saveBehavior(new DynamicObject[] {baseBill},
                    FpyBehaviorLogConstant.Behavior.VAR_2.getValue());

                // The review record takes the current grid rows, so ticked and unticked rows are
                // both passed.
                EafcReviewRecordHelper helper = new EafcReviewRecordHelper();
                helper.saveReviewRecord(baseBill, eafcEntity);
            } catch (Exception e) {
                // Any failure from the result save through the review record ends the click with
                // an error toast, and the grid is not rebuilt.
                log.error("人工复核结果保存报错：" + e.getMessage());
                this.getView().showErrorNotification(
                    ResManager.loadKDString("复核失败！", "InspectDetailTipsFormPlugin_2", "eafc-syset", new Object[0]));
                return;
            }
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("复检完成，共", "InspectDetailTipsFormPlugin_3", "eafc-syset", new Object[0]) + selectRowCount
                    + ResManager.loadKDString("条数据！", "InspectDetailTipsFormPlugin_4", "eafc-syset", new Object[0]));
            // Rebuilding from stored data removes the items that were just reviewed from the grid.
            this.getModel().deleteEntryData("eafc_entity");
            DynamicObject baseBillObj = getBaseBill();
            if (baseBillObj == null) {
                return;
            }
            this.initView(baseBillObj.getLong(INSPECT_DETAIL_ENTITY));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获得检测详情id
        Long detailId = this.getView().getFormShowParameter().getCustomParam("detailId");
        this.initView(detailId);
        Object from = this.getView().getFormShowParameter().getCustomParam("source_system");
        // The source is compared with a localized resource string, so the match depends on the
        // text loaded for the current language.
        if (Objects.nonNull(from) && ResManager.loadKDString("移交接收", "InspectDetailTipsFormPlugin_5", "eafc-syset", new Object[0]).equals(from.toString())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"eafc_manualcheck"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"eafc_operationcolumnap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"eafc_save"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"eafc_refresh"});
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof IListView) {
            String billFormId = ((IListView)parentView).getBillFormId();
            // When opened from the voucher volume list, the review and refresh controls are hidden
            // and the form is read-only.
            if ("eafc_voucher_volume_vou".equals(billFormId)) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"eafc_manualcheck", "eafc_save", "eafc_refresh", "eafc_buttonap1"});
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a failed result stops processing; a null operation result continues as a success.
        if (afterDoOperationEventArgs.getOperationResult() != null
            && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 操作成功时才继续处理
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("related_match".equals(operateKey)) {
            // 关联匹配
            this.openMatchForm();
        } else if ("handle_edit".equals(operateKey)) {
            // 编辑
            this.openAddOrEditForm();
        } else if ("handle_add".equals(operateKey)) {
            // 新增
            this.openAddOrEditForm();
        } else if ("recheck".equals(operateKey)) {
            // 复查
            Object rowId = getView().getFormShowParameter().getCustomParam("rowId");
            // The voucher load runs once on a pool thread that carries the request context, and
            // this handler does not wait for it.
            ThreadPools.executeOnceIncludeRequestContext(this.getPluginName(),
                () -> BusinessDataServiceHelper.loadSingle("eafc_voucher",
                    EafcUtil.getAllFieldSql("eafc_voucher", new String[] {}),
                    new QFilter[] {new QFilter("id", "=", rowId)}));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("eafc_entity");
        // The listener runs as each cell is packaged for the client, so visibility is decided per
        // row.
        entryGrid.addPackageDataListener(pkEvent -> {
            // 根据分录行的操作编码控制操作列中各操作的显示
            String operateKeyValue = (String)pkEvent.getRowData().get("eafc_operate_key");
            if (StringUtils.isEmpty(operateKeyValue)) {
                return;
            }
            // The codes are comma-separated; for example "1,3" shows the add and related-match
            // items and leaves edit as the form defines it.
            List<String> operateKeys = Arrays.asList(operateKeyValue.split(","));
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("eafc_operationcolumnap".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                    List<OperationColItem> operationColItems = ((List<OperationColItem>)pkEvent.getFormatValue());
                    // Items whose code is absent are left untouched, so they keep their default
                    // visibility and lock state.
                    for (OperationColItem operationColItem : operationColItems) {
                        // 关联匹配
                        if ("related_match".equalsIgnoreCase(operationColItem.getOperationKey())
                            && operateKeys.contains("3")) {
                            operationColItem.setVisible(true);
                            operationColItem.setLocked(false);
                            continue;
                        }
                        // 编辑
                        if ("handle_edit".equalsIgnoreCase(operationColItem.getOperationKey())
                            && operateKeys.contains("2")) {
                            operationColItem.setVisible(true);
                            operationColItem.setLocked(false);
                            continue;
                        }
                        // 新增
                        if ("handle_add".equalsIgnoreCase(operationColItem.getOperationKey())
                            && operateKeys.contains("1")) {
                            operationColItem.setVisible(true);
                            operationColItem.setLocked(false);
                        }
                    }

                }
            }

        });

    }

    /**
     * 初始化界面基本数据
     *
     * @param detailId 检测详情id
     */
    private void initView(Long detailId) {
        Label strictNumLabel = this.getControl("eafc_unaccess");
        Label seriousNumLabel = this.getControl("eafc_serious");
        Label mildNumLabel = this.getControl("eafc_mild");
        // A null or zero id is treated as an inspection that passed with no details.
        if (detailId != null && detailId != 0) {
            // 根据检测详情id获取具体明细
            QFilter idFilter = new QFilter("eafc_inspect_detail.id", "=", detailId);
            // The filter on the entry id makes queryOne return the flattened fields of that one
            // entry along with its parent's fields.
            DynamicObject inspectDetailObj = QueryServiceHelper.queryOne("eafc_four_inspect_result",
                "eafc_inspect_detail.eafc_real_check_detail_tag,"
                    + "eafc_inspect_detail.eafc_complete_detail_tag,"
                    + "eafc_inspect_detail.eafc_usable_check_detail_tag,"
                    + "eafc_inspect_detail.eafc_safe_check_detail_tag, "
                    + "eafc_inspect_detail.eafc_file_code, "
                    + "eafc_inspect_detail.eafc_period, "
                    + "eafc_inspect_detail.eafc_strict_item_num, "
                    + "eafc_inspect_detail.eafc_serious_item_num,"
                    + "eafc_inspect_detail.eafc_mild_item_num, "
                    + "eafc_inspect_detail.eafc_base_billid,"
                    + "eafc_check_type,"
                    + "eafc_result,"
                    + "eafc_manual_items",
                idFilter.toArray());
            if (inspectDetailObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前文件无检测详情", "InspectDetailTipsFormPlugin_7", "eafc-syset", new Object[0]));
                return;
            }
            // getBaseBill reads this model value, so refresh, save and edit can only find the bill
            // after initView has set it.
            this.getModel().setValue("eafc_base_billid", inspectDetailObj.get("eafc_inspect_detail.eafc_base_billid"));

            String fileCode = inspectDetailObj.getString("eafc_inspect_detail.eafc_file_code");
            String period = inspectDetailObj.getString("eafc_inspect_detail.eafc_period");
            // Only the first 10 characters are kept; a 19-character timestamp shows as its first
            // 10 characters.
            period = period != null && period.length() > 10 ? period.substring(0, 10) : period;
            Label fileCodeLabel = this.getControl("eafc_file_code");
            fileCodeLabel.setText(fileCode);
            Label periodLabel = this.getControl("eafc_period");
            periodLabel.setText(period);
            int strictNum = inspectDetailObj.getInt("eafc_inspect_detail.eafc_strict_item_num");
            int seriousNum = inspectDetailObj.getInt("eafc_inspect_detail.eafc_serious_item_num");
            int mildNum = inspectDetailObj.getInt("eafc_inspect_detail.eafc_mild_item_num");
            strictNumLabel.setText(String.valueOf(strictNum));
            seriousNumLabel.setText(String.valueOf(seriousNum));
            mildNumLabel.setText(String.valueOf(mildNum));
            // 真实性
            String realInspectDetailStr = inspectDetailObj.getString("eafc_inspect_detail.eafc_real_check_detail_tag");
            // Each call appends rows, so the four categories appear in the order real, complete,
            // usable, safe, and callers must clear the grid first, as click does.
            this.setInspectEntity(realInspectDetailStr);
            // 完整性
            String completeInspectDetailStr =
                inspectDetailObj.getString("eafc_inspect_detail.eafc_complete_detail_tag");
            this.setInspectEntity(completeInspectDetailStr);
            // 可用性
            String usableInspectDetailStr =
                inspectDetailObj.getString("eafc_inspect_detail.eafc_usable_check_detail_tag");
            this.setInspectEntity(usableInspectDetailStr);
            // 安全性
            String safeInspectDetailStr = inspectDetailObj.getString("eafc_inspect_detail.eafc_safe_check_detail_tag");
            this.setInspectEntity(safeInspectDetailStr);
            // Rows were added through the model, so the grid is refreshed to send them to the
            // client.
            this.getView().updateView("eafc_entity");

        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("检测通过，无检测详情", "InspectDetailTipsFormPlugin_6", "eafc-syset", new Object[0]));
            strictNumLabel.setText(String.valueOf(0));
            seriousNumLabel.setText(String.valueOf(0));
            mildNumLabel.setText(String.valueOf(0));
        }
    }

    /**
     * 根据检测结果json设置分录数据
     *
     * @param inspectStr 检测结果Json串
     */
    private void setInspectEntity(String inspectStr) {
        // The string is expected to be a JSON array of groups, each with a level and a detail
        // array; blank input adds no rows.
        if (StringUtils.isEmpty(inspectStr)) {
            return;
        }
        JSONArray inspectJsonArray = JSON.parseArray(inspectStr);
        if (inspectJsonArray == null || inspectJsonArray.size() == 0) {
            return;
        }
        for (int i = 0; i < inspectJsonArray.size(); i++) {
            JSONObject inspectJson = inspectJsonArray.getJSONObject(i);
            // 等级 1：严格管控(必须处理) 2：重度提醒(选择性处理) 3：轻度提醒(选择性处理)
            int level = inspectJson.getIntValue("level");
            JSONArray inspectDetails = inspectJson.getJSONArray("detail");
            if (inspectDetails == null || inspectDetails.isEmpty()) {
                continue;
            }
            switch (level) {
                case 1:
                    this.setEntityValue(inspectDetails, inspectJson,
                        ResManager.loadKDString("严格管控(必须处理)", "InspectDetailTipsFormPlugin_8", "eafc-syset", new Object[0]), level);
                    break;
                case 2:
                    this.setEntityValue(inspectDetails, inspectJson,
                        ResManager.loadKDString("重度提醒(选择性处理)", "InspectDetailTipsFormPlugin_9", "eafc-syset", new Object[0]), level);
                    break;
                case 3:
                    this.setEntityValue(inspectDetails, inspectJson,
                        ResManager.loadKDString("轻度提醒(选择性处理)", "InspectDetailTipsFormPlugin_10", "eafc-syset", new Object[0]), level);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置分录数据
     *
     * @param inspectDetails 分录数组
     * @param inspectJson 检测结果json
     * @param inspectType 检查类别
     * @param level 检测等级
     */
    private void setEntityValue(JSONArray inspectDetails, JSONObject inspectJson, String inspectType, int level) {
        // Each element of the group's detail array becomes one grid row labelled with the group's
        // category text.
        for (int j = 0; j < inspectDetails.size(); j++) {
            JSONObject inspectDetail;
            // Plain string elements are wrapped as a result-only entry. Such rows have no deal
            // code, so their handle way and operation codes stay empty and they cannot be reviewed.
            if (inspectDetails.get(j) instanceof JSONObject) {
                inspectDetail = inspectDetails.getJSONObject(j);
            } else {
                inspectDetail = new JSONObject();
                inspectDetail.put("result", inspectDetails.getString(j));
            }
            // createNewEntryRow returns the new row's index, which each later setValue and
            // setEnable call targets.
            int rowIndex = this.getModel().createNewEntryRow("eafc_entity");
            this.getModel().setValue("eafc_inspect_type", inspectType, rowIndex);
            this.getModel().setValue("eafc_inspect_item", inspectDetail.getString("deal"), rowIndex);
            this.getModel().setValue("eafc_inspect_result", inspectDetail.getString("result"), rowIndex);
            String dealOperateId = inspectDetail.getString("deal");
            if (StringUtils.isNotBlank(dealOperateId)) {
                // The deal code picks an enum entry: its deal step fills the handle-way column,
                // and its operate string feeds the operation-column listener.
                InspectDealOperateEnum inspectDealOperateEnum = InspectDealOperateEnum.getOperateEnum(dealOperateId);
                this.getModel().setValue("eafc_handle_way", inspectDealOperateEnum.getDealStep(), rowIndex);

                String operateStr = inspectDealOperateEnum.getOperate();
                this.getModel().setValue("eafc_operate_key", operateStr, rowIndex);
                // 无需人工复核的检测项以及重度提醒、轻度提醒的数据不可复核，只有严格管控的项需要人工复核
                if (UN_MANUAL_CHECK_LIST.contains(dealOperateId) || level != 1) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "eafc_manualcheck");
                }
            } else {
                // 无检测项编码的数据不可复核
                this.getView().setEnable(Boolean.FALSE, rowIndex, "eafc_manualcheck");
            }
        }
    }

    /**
     * 打开关联匹配
     */
    private void openMatchForm() {
        // The base bill id is the one initView stored; the match form receives it as a one-element
        // list.
        Object baseBillId = this.getModel().getValue("eafc_base_billid");
        if (baseBillId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到凭证的id", "InspectDetailTipsFormPlugin_11", "eafc-syset", new Object[0]));
            return;
        }
        List<Object> voucherIds = new ArrayList<>(1);
        voucherIds.add(baseBillId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eafc_voucher_match");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("voucherIds", voucherIds);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开编辑页面
     */
    private void openAddOrEditForm() {
        // 单据
        DynamicObject baseBillObj = getBaseBill();
        if (baseBillObj == null) {
            return;
        }
        Long id = baseBillObj.getLong("id");
        // The third-level category code selects the business configuration whose layout form opens
        // the bill.
        String category = baseBillObj.getString("eafc_business" + '.' + "eafc_fcategory_code");
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        BillShowParameter bsp = new BillShowParameter();
        bsp.setPkId(id);
        bsp.setFormId(businessConfig.getBusinessObjByBusNum(category).getLayoutFile());
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        // The bill opens as a 1366 by 768 modal, in add-new status, with the existing bill's
        // primary key.
        bsp.setStatus(OperationStatus.ADDNEW);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("768");
        styleCss.setWidth("1366");
        bsp.getOpenStyle().setInlineStyleCss(styleCss);
        bsp.setShowTitle(true);
        this.getView().showForm(bsp);
    }

    private DynamicObject getBaseBill() {
        // Each failure shows a tip and returns null, so callers only need to check for null.
        Object idObj = this.getModel().getValue("eafc_base_billid");
        if (idObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到基表的id", "InspectDetailTipsFormPlugin_12", "eafc-syset", new Object[0]));
            return null;
        }
        // The model value is converted through its string form, so a non-numeric value would make
        // parseLong throw.
        Long id = Long.parseLong(idObj.toString());
        if (id == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到基表的id", "InspectDetailTipsFormPlugin_12", "eafc-syset", new Object[0]));
            return null;
        }
        // 先在基表中查找，找不到再查发票表
        QFilter idFilter = new QFilter("id", "=", id);
        // The base bill table is checked first, so an id present in both tables resolves to the
        // base bill and eafc_invoice is only loaded when that check fails.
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
            this.getView().showTipNotification(ResManager.loadKDString("找不到基表信息", "InspectDetailTipsFormPlugin_13", "eafc-syset", new Object[0]));
            return null;
        }
        // A bill without a third-level category counts as not found, because openAddOrEditForm
        // needs the code to choose a layout.
        String category = baseBillObj.getString("eafc_business" + '.' + "eafc_fcategory_code");
        if (StringUtils.isEmpty(category)) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到基表的三级门类", "InspectDetailTipsFormPlugin_14", "eafc-syset", new Object[0]));
            return null;
        }
        return baseBillObj;
    }

    private void manualCheckPass(DynamicObject baseBill) {
        // 修改单据状态
        DynamicObject businessTypeObj = baseBill.getDynamicObject("eafc_business");
        if (businessTypeObj == null) {
            log.info("四性检测-updateBaseBillStatus:找不到base_bill表的三级门类");
            return;
        }
        // 更新检测状态
        baseBill.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_1.getValue());
        String dataStauts = baseBill.getString("eafc_data_stauts");
        // 人工复核通过后只处理数据状态为已接收的数据
        if (EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(dataStauts)) {
            // 判断是否开启登记确认参数
            if (ConfigHelper.getSysConfig("eafc_register_confirm")) {
                // 若开启登记确认，则不自动流转数据，等待用户手动操作
                log.info("已启用登记确认参数，人工复核通过后不自动流转，文件编号：{}", baseBill.getString("eafc_file_code"));
            } else {
                // 是否原始凭证
                int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
                BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
                // A business type matching any of the three type codes counts as an original
                // voucher and skips the aggregation-level lookup.
                boolean isOriginalVoucher = businessTypeConfig.isMatch(businessTypeCode, "DY")
                    || businessTypeConfig.isMatch(businessTypeCode, "HD")
                    || businessTypeConfig.isMatch(businessTypeCode, "FP");
                // 是否文件级聚合
                boolean isFileLevel = false;
                if (!isOriginalVoucher) {
                    // 不是原始凭证才需要判断
                    try {
                        // If the category lookup throws, the error is logged and isFileLevel stays
                        // false, so the bill moves to VAR_2.
                        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
                        CategoryScheme categoryScheme = cateHelper.defaultScheme();
                        ManagementStandard managementStandard =
                            categoryScheme.getManagementStandard(businessTypeObj.getLong("id"));
                        if (managementStandard != null) {
                            // 当前不是原始凭证数据，查询聚合层次判断是否文件级聚合
                            isFileLevel = ManagementStandard.AGGREG_LEVEL_BY_FILE
                                .equals(managementStandard.getAggregLevel());
                        }
                    } catch (Exception e) {
                        log.error("人工复核-获取聚合层次异常", e);
                    }
                }

                // 文件级或原始凭证与其他数据流转到不同的数据状态
                if (isOriginalVoucher || isFileLevel) {
                    baseBill.set("eafc_data_stauts",
                        EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                } else {
                    baseBill.set("eafc_data_stauts",
                        EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                }
                log.info("人工复核通过-状态流转，文件编号：{}，原数据状态：{}，流转后数据状态：{}，是否原始凭证：{}，是否文件级：{}",
                    baseBill.getString("eafc_file_code"), dataStauts,
                    baseBill.getString("eafc_data_stauts"), isOriginalVoucher, isFileLevel);
            }
        } else {
            // 不处理
            log.info("人工复核通过-数据状态非已接收不流转，文件编号：{}，当前数据状态：{}",
                baseBill.getString("eafc_file_code"), dataStauts);
        }
    }

    /**
     * 人工复核 手动复核
     *
     * @param rowEntity 勾选的分录行
     * @param detail 检测详情
     */
    private void manualCheck(DynamicObject rowEntity, DynamicObject detail) {
        // Only rows labelled with the strict-control text are handled; for each one the item is
        // removed from its category's tag JSON and the strict count drops by one.
        if (detail == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到检测详情,请重试",
                "InspectDetailTipsFormPlugin_15", "eafc-syset", new Object[0]));
            return;
        }
        // 前缀与字段名映射
        Map<String, String> prefixToFieldMap = new HashMap<>();
        prefixToFieldMap.put("JS1", "eafc_real_check_detail_tag"); // 真实性
        prefixToFieldMap.put("JS2", "eafc_complete_detail_tag"); // 完整性
        prefixToFieldMap.put("JS3", "eafc_usable_check_detail_tag"); // 可用性
        prefixToFieldMap.put("JS4", "eafc_safe_check_detail_tag"); // 安全性
        // 只处理严格管控项
        if (ResManager.loadKDString("严格管控(必须处理)", "InspectDetailTipsFormPlugin_8", "eafc-syset", new Object[0])
            .equals(rowEntity.getString("eafc_inspect_type"))) {
            String inspcetItem = rowEntity.getString("eafc_inspect_item").toUpperCase();
            String matchedField = null;
            JSONArray filteredArray = null;
            for (Map.Entry<String, String> entry : prefixToFieldMap.entrySet()) {
                if (inspcetItem.startsWith(entry.getKey())) {
                    String fieldName = entry.getValue();
                    String detailTagStr = detail.getString(fieldName);
                    // An empty tag field ends the method without lowering the count.
                    if (StringUtil.isEmpty(detailTagStr)) return;
                    JSONArray detailTagArray = JSONArray.parseArray(detailTagStr);
                    removeDealItem(detailTagArray, inspcetItem);
                    matchedField = fieldName;
                    filteredArray = detailTagArray;
                    break;
                }
            }
            if (matchedField != null && filteredArray != null) {
                int current = detail.getInt("eafc_strict_item_num");
                log.info("复核前严格管控项数：{}", current);
                detail.set(matchedField, filteredArray.toJSONString());
                // The count drops by one for each matched row, even if removeDealItem found
                // nothing to remove, and it stops at zero: 3 becomes 2, and 0 stays 0.
                detail.set("eafc_strict_item_num", Math.max(0, current - 1));
                log.info("复核后严格管控项数：{}", detail.getInt("eafc_strict_item_num"));
            }
        }
    }

    /**
     * 移除与目标deal值匹配的明细，明细全部移除后移除整个JSON对象
     */
    private void removeDealItem(JSONArray array, String dealItem) {
        // 从后往前遍历避免索引偏移
        for (int i = array.size() - 1; i >= 0; i--) {
            JSONObject item = array.getJSONObject(i);
            JSONArray detail = item.getJSONArray("detail");
            // Groups with an empty or missing detail array are skipped and kept as they are.
            if (detail == null || detail.isEmpty()) {
                continue;
            }
            // Only object entries whose deal equals the code are removed; plain string entries are
            // never matched.
            detail.removeIf(d -> d instanceof JSONObject && dealItem.equals(((JSONObject)d).getString("deal")));
            // A group is dropped only when this removal empties it; for example, a group with two
            // details and one match keeps the other.
            if (detail.isEmpty()) {
                array.remove(i); // 直接移除对象
            }
        }
    }

    /**
     * Builds the summary text from the three counts and sets the warning level to the most severe
     * non-zero count (1 strict, 2 serious, 3 mild, 0 none), then saves the result object.
     */
    public static String saveInspectResult(DynamicObject inspectResult, int strictNum, int seriousNum, int mildNum) {
        String inspectResultStr = "";
        int highestLevel = 0;
        if (strictNum > 0) {
            inspectResultStr = inspectResultStr
                .concat(ResManager.loadKDString("严格管控:", "InspectDetailTipsFormPlugin_16", "eafc-syset", new Object[0]))
                .concat(String.valueOf(strictNum))
                .concat(ResManager.loadKDString("项未通过,", "InspectDetailTipsFormPlugin_17", "eafc-syset", new Object[0]));
            highestLevel = 1;
        }
        // For example, strict 0, serious 2 and mild 1 produce the serious and mild parts with
        // level 2, and the trailing comma is then removed.
        if (seriousNum > 0) {
            inspectResultStr = inspectResultStr
                .concat(ResManager.loadKDString("重度提醒:", "InspectDetailTipsFormPlugin_18", "eafc-syset", new Object[0]))
                .concat(String.valueOf(seriousNum))
                .concat(ResManager.loadKDString("项,", "InspectDetailTipsFormPlugin_19", "eafc-syset", new Object[0]));
            if (strictNum <= 0) {
                highestLevel = 2;
            }
        }
        if (mildNum > 0) {
            inspectResultStr = inspectResultStr
                .concat(ResManager.loadKDString("轻度提醒:", "InspectDetailTipsFormPlugin_20", "eafc-syset", new Object[0]))
                .concat(String.valueOf(mildNum))
                .concat(ResManager.loadKDString("项,", "InspectDetailTipsFormPlugin_19", "eafc-syset", new Object[0]));
            if (strictNum <= 0 && seriousNum <= 0) {
                highestLevel = 3;
            }
        }
        // The trailing comma is stripped only if the last loaded suffix ends with a comma.
        if (StringUtils.isNotEmpty(inspectResultStr) && inspectResultStr.endsWith(",")) {
            inspectResultStr = inspectResultStr.substring(0, inspectResultStr.length() - 1);
        }
        // When all three counts are zero or less, the summary becomes the localized pass text and
        // the level is "0".
        if (highestLevel == 0) {
            inspectResultStr = ResManager.loadKDString("检测通过", "InspectDetailTipsFormPlugin_21", "eafc-syset", new Object[0]);
        }
        inspectResult.set("eafc_result_warn_level", String.valueOf(highestLevel));
        inspectResult.set("eafc_result", inspectResultStr);
        inspectResult.set("modifytime", new Date());

        // The save writes the whole object, so any entry changes made beforehand, such as
        // manualCheck's edits, are persisted with it.
        SaveServiceHelper.save(new DynamicObject[] {inspectResult});
        return inspectResultStr;
    }
}

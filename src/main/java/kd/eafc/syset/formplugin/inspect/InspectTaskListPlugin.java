/*
 * Drives the list of inspection tasks, which are eafc_four_inspect_result records. After the
 * stoptask operation succeeds, it moves the chosen tasks from status "1" to "3", but only when
 * every one of them is at "1". After viewreport it opens the report file of one task. After
 * donothing_showdetails it opens a detail list for the selected tasks whose detail entries mention
 * a plan number from getInspectPlanNums. While rows are packaged, the view-report action is hidden
 * row by row, and clicking the bill number opens the eafc_inspect_detail list for that row.
 */
package kd.eafc.syset.formplugin.inspect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 四性检测任务
 *
 */
public class InspectTaskListPlugin extends AbstractListPlugin {

    /**
     * Operation key of the show-details action; only afterDoOperation matches it, and showDetails
     * then reads the list selection itself rather than the operation result.
     */
    public static final String SHOWDETAILS = "donothing_showdetails";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // This runs after the operation has executed, so stopTask and viewReport work from the ids
        // it reported as successful, not from the raw selection.
        if ("stoptask".equals(formOperate.getOperateKey())) {
            // 终止任务处理
            this.stopTask(args);
        } else if ("viewreport".equals(formOperate.getOperateKey())) {
            // 查看报告
            this.viewReport(args);
        } else if (SHOWDETAILS.equals(opKey)) {
            showDetails();
        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only cells of the operation column are touched; their format value is the list of action
        // items for the current row, so hiding an item affects that row alone.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if ("viewreport".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // 仅检测流程为1或3且检测状态为2时显示查看报告
                    if (("1".equals(rowData.getString("eafc_check_process")) || "3".equals(rowData.getString("eafc_check_process"))) && "2".equals(rowData.getString("fpy_status"))) {
                    } else {
                        // For example, a row with eafc_check_process "3" and fpy_status "2" keeps
                        // the action, while "2" and "2", or "1" and "1", loses it.
                        operationColItem.setVisible(false);
                    }
                }
            }

        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling first suppresses the platform's default hyperlink handling for every column,
        // so only a billno click opens anything here.
        args.setCancel(true);
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            Object pkValue = this.getFocusRowPkId();
            // The detail list is filtered to records whose id equals the focused row's primary
            // key.
            QFilter filter = new QFilter("id", "=", pkValue);
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("eafc_inspect_detail");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(filter);

            listShowParameter.setCustomParam("isShowDetails", "false");
            listShowParameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 终止任务
     *
     * @param args
     */
    private void stopTask(AfterDoOperationEventArgs args) {
        // Only ids the stoptask operation succeeded on are used; an empty list leaves everything
        // untouched and shows no message.
        List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
        if (CollectionUtils.isNotEmpty(pkIds)) {
            DynamicObject[] objects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_four_inspect_result"));
            if (objects == null || objects.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("选择的数据异常，查询不到单据信息", "InspectTaskListPlugin_0", "eafc-syset"));
                return;
            }
            // All-or-nothing: if any loaded task is not at status "1", none are changed; e.g.
            // selecting one task at "1" and one at "2" shows the error and both keep their status.
            if (Arrays.stream(objects).anyMatch(item -> !"1".equals(item.getString("fpy_status")))) {
                this.getView().showErrorNotification(ResManager.loadKDString("选择检测状态为检测中的数据", "InspectTaskListPlugin_1", "eafc-syset"));
                return;
            }
            for (DynamicObject obj : objects) {
                obj.set("fpy_status", "3");
            }
            SaveServiceHelper.update(objects);
            // Clearing the selection and refreshing makes the list show the new status and keeps
            // the changed rows from staying selected.
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * 查看报告
     *
     * @param args
     */
    private void viewReport(AfterDoOperationEventArgs args) {
        // Only the first succeeded id is used, so with several rows selected only one report
        // opens. With none, nothing happens, as in stopTask.
        List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        Object objectId = pkIds.get(0);
        // Only the fpy_report field is read; when no row matches, the same error as in stopTask is
        // shown.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_four_inspect_result", "fpy_report", new QFilter("id", "=", objectId).toArray());
        if (dynamicObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("选择的数据异常，查询不到单据信息", "InspectTaskListPlugin_0", "eafc-syset"));
            return;
        }
        String report = dynamicObject.getString("fpy_report");
        // A null or empty report path opens nothing and shows no message.
        if (StringUtil.isNotEmpty(report)) {
            FormShowUtil.showSingleFileOfFileUrl(ResManager.loadKDString("查看报告", "InspectTaskListPlugin_2", "eafc-syset"), report, this.getView(), null);
        }

    }

    /**
     * 查看检测详情
     */
    private void showDetails() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("eafc_bsinspect_detail");
        listShowParameter.setCaption(ResManager.loadKDString("检测结果详情", "InspectTaskListPlugin_3", "eafc-syset"));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setShowTitle(true);

        // Uses the current list selection, not the operation result; with no rows selected the
        // method ends without any message.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if (primaryKeyValues.length > 0) {
            QFilter filter = new QFilter("id", "in", primaryKeyValues);
            // Keeps only rows whose eafc_inspect_detail entry has an eafc_complete_check value
            // that is neither null nor a single space.
            filter.and("eafc_inspect_detail.eafc_complete_check", "is not null", null);
            filter.and("eafc_inspect_detail.eafc_complete_check", "!=", " ");
            // The query yields one row per matching detail entry, so the same task id can come
            // back several times; collecting ids in a Set removes the duplicates.
            DynamicObjectCollection inspectResults = QueryServiceHelper.query("eafc_four_inspect_result",
                    "id, eafc_inspect_detail.eafc_complete_check, eafc_inspect_detail.id", new QFilter[]{filter});

            // 获取到生效的业务检测计划编号集合
            Set<String> inspectPlanNums = this.getInspectPlanNums();

            Set<Long> ids = new HashSet<>(inspectResults.size());
            for (DynamicObject inspectResult : inspectResults) {
                String completeCheck = inspectResult.getString("eafc_inspect_detail.eafc_complete_check");
                if (completeCheck == null) {
                    continue;
                }
                for (String inspectPlanNum : inspectPlanNums) {
                    // Plain substring test: a check text such as "P1,P2" matches plan number "P2",
                    // and the task id is kept once even when several plan numbers match.
                    if (completeCheck.contains(inspectPlanNum)) {
                        ids.add(inspectResult.getLong("id"));
                    }
                }
            }
            // No ids means either no plan has billstatus "1" or no entry text contains one of
            // their numbers; both cases show the same tip.
            if (!ids.isEmpty()) {
                listShowParameter.setCustomParam("isShowDetails", "true");
                QFilter qFilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().setFilter(qFilter);
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据没有业务检测详情。", "InspectTaskListPlugin_4", "eafc-syset"));
            }
        }

    }

    /**
     * Loads every eafc_inspect_plan with billstatus "1" and returns their eafc_plannum values as a
     * set, sized to the number of plans loaded.
     */
    private Set<String> getInspectPlanNums() {
        QFilter filter = new QFilter("billstatus", "=", "1");
        DynamicObject[] inspectPlans = BusinessDataServiceHelper.load("eafc_inspect_plan", "id, eafc_plannum", new QFilter[]{filter});
        Set<String> inspectPlanNumSet = new HashSet<>(inspectPlans.length);
        for (DynamicObject inspectPlan : inspectPlans) {
            inspectPlanNumSet.add(inspectPlan.getString("eafc_plannum"));
        }
        return inspectPlanNumSet;
    }
}

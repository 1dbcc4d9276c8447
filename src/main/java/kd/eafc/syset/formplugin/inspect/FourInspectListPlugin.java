/*
 * List plugin that adds a toolbar item which opens a modal detail list for exactly one selected
 * row, and that fills two display fields on each page of rows before the list is rendered.
 * registerListener wires the eafc_view_detail item so that itemClick receives it, and itemClick
 * checks the selection before building a filtered ListShowParameter. beforePackageData loads the
 * enabled inspection plans once per page through getInspectPlanNumsMap. It then matches each row's
 * completion text against the plan numbers.
 */
package kd.eafc.syset.formplugin.inspect;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 四类必检列表插件
 */
public class FourInspectListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick never receives the eafc_view_detail key.
        this.addItemClickListeners("eafc_view_detail");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterColumn filterColumn = args.getFilterColumn("org.id");
        filterColumn.setDefaultValues(new Object[]{""});
        super.filterContainerInit(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("eafc_view_detail".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
            if (selectedRowCollection == null || selectedRowCollection.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选数据", "FourInspectListPlugin_0", "eafc-syset", new Object[0]));
                return;
            }
            if (selectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选单个数据", "FourInspectListPlugin_1", "eafc-syset", new Object[0]));
                return;
            }
            // The selected row's primary key becomes an id equality filter on the
            // eafc_inspect_detail list, so the modal shows only records whose id matches that key.
            Object primaryKey = billList.getSelectedRows().get(0).getPrimaryKeyValue();
            QFilter filter = new QFilter("id", "=", primaryKey);
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("eafc_inspect_detail");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(filter);
            // The modal is given a fixed inline size of 800 high by 1100 wide before it is shown.
            StyleCss css = new StyleCss();
            css.setHeight("800");
            css.setWidth("1100");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            listShowParameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 手动做一些业务字段处理
     * 设置实际生效的方案编码、名称
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        List<DynamicObject> pageDataList = e.getPageData();
        Map<String, String> inspectPlanNumsMap = this.getInspectPlanNumsMap();
        Set<String> inspectPlanNums = inspectPlanNumsMap.keySet();
        // Rows whose completion text is null are skipped. For any other row, every plan number
        // found as a substring overwrites the two fields, so when several match, the one iterated
        // last wins. With numbers P1 and P12 and text containing P12, both match, and HashMap key
        // order decides the result.
        for (DynamicObject pageData : pageDataList) {
            String completeCheck = pageData.getString("eafc_inspect_detail.eafc_complete_check");
            if (completeCheck == null) {
                continue;
            }
            for (String inspectPlanNum : inspectPlanNums) {
                if (completeCheck.contains(inspectPlanNum)) {
                    pageData.set("bsinspectnum", inspectPlanNum);
                    pageData.set("bsinspectname", inspectPlanNumsMap.get(inspectPlanNum));
                }
            }
        }
    }

    /**
     * 获取报检方案编码、名称的map，用于设置实际生效的方案编码、名称
     *
     * @return 方案编码与方案名称的Map
     */
    private Map<String, String> getInspectPlanNumsMap() {
        // Only plans with billstatus 1 are loaded. If two plans share a plan number, the name of
        // the later loaded one is kept, because put overwrites the earlier entry.
        QFilter filter = new QFilter("billstatus", "=", "1");
        DynamicObject[] inspectPlans = BusinessDataServiceHelper.load("eafc_inspect_plan", "id, eafc_plannum, eafc_planname", new QFilter[]{filter});
        Map<String, String> inspectPlanNumMap = new HashMap<>(inspectPlans.length);
        for (DynamicObject inspectPlan : inspectPlans) {
            inspectPlanNumMap.put(inspectPlan.getString("eafc_plannum"), inspectPlan.getString("eafc_planname"));
        }
        return inspectPlanNumMap;
    }
}

/*
 * List plugin that takes over hyperlink clicks in the list and stops the eafc_download_report
 * toolbar item from going further when no row is selected.
 */
package kd.eafc.syset.formplugin.inspect;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.util.CollectionUtils;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 报检日志列表插件
 */
public class InspectLogListPlugin extends AbstractCommonListPlugin {

    @Override
    public void registerListener(EventObject e) {
    }

    /**
     * 处理批次号超链接点击
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs arg) {
        // Cancelling first stops the default hyperlink handling for every field, so only the
        // branches below run. Any field other than eafc_inspect_batchno gets the failure message
        // instead of a jump.
        arg.setCancel(true);
        if (StringUtils.equals(arg.getFieldName(), "eafc_inspect_batchno")) {
            BillList billList = (BillList) arg.getHyperLinkClickEvent().getSource();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            String batch = selectedRows.toString().replace("[", "").replace("]", "").replaceAll("\"", "");
        } else {
            this.getView().showMessage(ResManager.loadKDString("数据原因,跳转失败!", "InspectLogListPlugin_0", "eafc-syset", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("eafc_download_report", evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // An empty selection shows a prompt and ends handling of the download item before
            // anything else is done with the rows.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showMessage(ResManager.loadKDString("请先选择数据!", "InspectLogListPlugin_1", "eafc-syset", new Object[0]));
                return;
            }
        }
    }
}

/*
 * List plugin that lets the modify operation run only when at most one row of the billlistap list
 * is selected. Every bill form opened from the list is shown in a new main tab page instead of its
 * default style.
 */
package kd.eafc.syset.formplugin.inspect;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.eafc.common.license.LicenseListPlugin;

/**
 * 电子质检报检列表插件
 */
public class BusinessInspectListPlugin extends LicenseListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        if ("modify".equals(operationKey)) {
            BillList blist = this.getControl("billlistap");
            // More than one selected row shows a tip and cancels modify, so the operation never
            // sees several records at once; zero or one row lets it proceed unchanged.
            if (blist.getSelectedRows().size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "BusinessInspectListPlugin_0", "eafc-syset", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /*
        打开表单统一新增tab页签打开
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }
}

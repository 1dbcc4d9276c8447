/*
 * Base for bill-form plugins. It cancels opening when the "eafc" product license is missing, and
 * it subscribes to item clicks on the main bill toolbar. A subclass that overrides either hook
 * must call super to keep both.
 */
package kd.eafc.common.license;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseServiceHelper;

/**
 * 单据插件基类：打开前校验产品许可，未获许可时拒绝打开；并注册单据工具栏的按钮点击监听
 */
public abstract class LicenseBillPlugin extends AbstractBillPlugIn {

    /**
     * 产品许可应用标识
     */
    protected static final String LICENSE_APP_ID = "eafc";

    /**
     * 单据工具栏
     */
    protected static final String TOOLBAR_KEY = "tbmain";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR_KEY);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Cancelling in preOpenForm stops the form before it is shown, and the user sees the
        // localized message instead.
        if (!LicenseServiceHelper.hasLicense(LICENSE_APP_ID)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前产品未获得许可，无法打开此功能", "LicenseBillPlugin_0", "eafc-syset"));
        }
    }
}

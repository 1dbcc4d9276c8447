/*
 * Base for list plugins that cancels opening the list when the "eafc" product license is missing.
 * Unlike the bill base, it registers no toolbar listener.
 */
package kd.eafc.common.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表插件基类：打开前校验产品许可，未获许可时拒绝打开
 */
public abstract class LicenseListPlugin extends AbstractListPlugin {

    /**
     * 产品许可应用标识
     */
    protected static final String LICENSE_APP_ID = "eafc";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (!LicenseServiceHelper.hasLicense(LICENSE_APP_ID)) {
            e.setCancel(true);
            // This uses its own resource key, so it is localized apart from the bill plugin's
            // message.
            e.setCancelMessage(ResManager.loadKDString("当前产品未获得许可，无法打开此功能", "LicenseListPlugin_0", "eafc-syset"));
        }
    }
}

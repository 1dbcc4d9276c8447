/*
 * Edit page for a business type: when opened with the custom parameter operate=add, as
 * SelectManagerConfigFormPlugin does for its add operation, it replaces the form title with a
 * localized add title, and after the save operation it refreshes the parent view.
 */
package kd.eafc.syset.formplugin.archivecode;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 编辑业务类型插件
 */
public class EditBusinessTypeBasePlugin  extends AbstractBasePlugIn{

    @Override
    public void initialize() {
        super.initialize();
        Object operate = this.getView().getFormShowParameter().getCustomParam("operate");
        // A missing parameter or any other value keeps the default title.
        if (null != operate && "add".equals(operate.toString())) {
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ResManager.loadKDString("新增三级门类",
                    "EditBusinessTypeBasePlugin_0", "eafc-syset"));
            this.getView().setFormTitle(localeString);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            this.getView().getParentView().updateView();
        }
    }
}

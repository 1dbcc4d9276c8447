/*
 * Guards the "importorg" list operation and follows it up. Before the operation runs, it is
 * cancelled with an error when EafcOrgUtil.getRootOrg() finds no root org. After it succeeds, the
 * "fpy_org_import" form opens as a modal dialog with a close callback tagged with the same key.
 * When that form closes with return data, the parent view runs its "refreshtree" operation, if its
 * entity declares one, and a success message is shown.
 */
package kd.eafc.syset.formplugin.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.eafc.common.util.EafcOrgUtil;

/**
 * 组织引入
 */
public class OrgImportListPlugin extends AbstractListPlugin {

    private final static Log log = LogFactory.getLog(OrgImportListPlugin.class);

    /**
     * Used both as the operation key and as the close-callback action id, which is how
     * closedCallBack recognises the import dialog.
     */
    protected static final String IMPORT_ORG_OP = "importorg";

    protected static final String REFRESH_TREE_OP ="refreshtree";

    public OrgImportListPlugin() {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only FormOperate sources are inspected. Any other operation source passes through
        // without this check.
        if( source instanceof FormOperate ){
            FormOperate operate = (FormOperate)source;
            if( IMPORT_ORG_OP.equals(operate.getOperateKey()) ){
                DynamicObject rootOrg = EafcOrgUtil.getRootOrg();
                if( rootOrg == null ){
                    args.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("不存在根节点组织，不允许引入。", "OrgImportListPlugin_0", "eafc-syset"));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A null or failed operation result opens no form.
        if( e.getOperationResult() != null && e.getOperationResult().isSuccess() ){
            if(IMPORT_ORG_OP.equals(e.getOperateKey())){
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("fpy_org_import");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, IMPORT_ORG_OP);
                formShowParameter.setCloseCallBack(closeCallBack);
                formShowParameter.setShowTitle(true);
                getView().showForm(formShowParameter);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if(IMPORT_ORG_OP.equals(actionId)){
            // A close without return data skips both the refresh and the success message.
            if(event.getReturnData()!=null){
                refreshTree();
                getView().showSuccessNotification(ResManager.loadKDString("引入成功", "OrgImportListPlugin_1", "eafc-syset"));
            }
        }
    }


    private void refreshTree(){
        if(getView().getParentView()!=null){
            MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
            // An empty result means the parent entity has no refreshtree operation, so nothing is
            // invoked and no parent view does nothing at all.
            String operateStr = metadataService.loadEntityOperationMeta(getView().getParentView().getEntityId(), REFRESH_TREE_OP);
            if(!StringUtils.isEmpty(operateStr)){
                getView().getParentView().invokeOperation(REFRESH_TREE_OP);
                // Sends the parent view's queued actions along with this view's response, so the
                // refresh shows up without a separate request from the parent.
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

}

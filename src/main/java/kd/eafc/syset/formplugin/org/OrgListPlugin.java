/*
 * A list of archive organization records ("eafc_arc_org") that keeps itself and its parent tree
 * form up to date. The edit toolbar item opens a selection form, and its close callback turns the
 * returned comma-separated ids into new records. The init item runs a full sync on a pool thread.
 * Deletion adds every descendant in the organization tree to the selected rows and deletes them
 * all in one transaction. The new operation and the number hyperlink open a modal record form
 * seeded with the tree node the parent has cached. Closing that form refreshes both the list and
 * the tree. setFilter limits rows to the "id" set that the tree form writes into this list's
 * custom parameters.
 */
package kd.eafc.syset.formplugin.org;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.TreeNodeUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 档案组织list插件
 */
public class OrgListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(OrgListPlugin.class);

    /**
     * Action id for the org-selection form's close callback; closedCallBack matches on it to add
     * the returned organizations.
     */
    private static final String ORGACTION = "select_org";

    private static final String EAFC_ORGFIELD_ID = "eafc_orgfield_id";
    private final static String EAFC_EDIT_KEY = "eafc_edit";
    private final static String EAFC_INIT_KEY = "eafc_init";

    private final static String EAFC_DEL_KEY = "eafc_del_bar";

    /**
     * Action id shared by the new and edit modals, so closing either one refreshes both the list
     * and the tree.
     */
    private final static String EAFC_EDIT_ORG_CLOSE_CALLBACK = "EAFC_EDIT_ORG_CLOSE_CALLBACK";

    @Override
    public void registerListener(EventObject e) {
        // Registers click handling for the edit and init toolbar items.
        addItemClickListeners(EAFC_EDIT_KEY, EAFC_INIT_KEY);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case EAFC_EDIT_KEY:
                // The selection form opens modally, and whatever it returns is handled in
                // closedCallBack under ORGACTION.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("eafc_org_edit");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this, ORGACTION));
                this.getView().showForm(fsp);
                break;
            case EAFC_INIT_KEY:
                // The notice is shown up front because the sync runs in the background and this
                // view is not refreshed when it ends, so the user has to refresh by hand.
                getView().showSuccessNotification(ResManager.loadKDString("正在同步业务单元，请稍后刷新查看", "OrgListPlugin_0", "eafc-syset", new Object[0]));
                // Runs the sync on a pool thread that carries the current request context. Any
                // exception is only logged there and never reaches the user.
                ThreadPools.executeOnceIncludeRequestContext(this.getPluginName(), () -> {
                    log.info("开始同步业务单元");
                    try {
                        refreshEafcOrg();
                    } catch (Exception e) {
                        log.error("同步业务单元错误", e);
                    } finally {
                        log.info("同步业务单元完成");
                    }
                });
                break;
            case EAFC_DEL_KEY:
                deleteOrg();
                break;
            default:
                break;
        }
    }

    /**
     * Accepts between 1 and 1000 selected rows. It widens the set with tree descendants, deletes
     * inside a transaction, then refreshes the list and the tree whether or not the delete worked.
     */
    private void deleteOrg() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选中删除数据", "OrgListPlugin_1", "eafc-syset", new Object[0]));
            return;
        }

        // For example, 1001 selected rows only produce the tip, and nothing is deleted.
        if (selectedRows.size() > 1000) {
            getView().showTipNotification(ResManager.loadKDString("删除数据不能大于1000条", "OrgListPlugin_2", "eafc-syset", new Object[0]));
            return;
        }

        // Keys are turned into strings so they can be matched against the string ids of tree
        // nodes.
        List<String> delIds = selectedRows.stream()
                .map((item)-> item.getPrimaryKeyValue().toString())
                .collect(Collectors.toList());


        Map<String, TreeNode> structOrgMap = EafcOrgUtil.queryEafcOrgStruct(false);
        TreeNode rootNode = EafcOrgUtil.rootNode();
        // Builds the full organization tree under the root node, so the selected ids can be
        // located and their subtrees walked.
        TreeNode treeNode = TreeNodeUtil.buildNodeTree(structOrgMap, rootNode.getId());

        List<TreeNode> treeNodeListByIds = TreeNodeUtil.getTreeNodeListByIds(treeNode, delIds, 5);
        // When none of the selected ids is found in the tree, only the selected records themselves
        // are loaded and deleted.
        if (treeNodeListByIds.isEmpty()) {
            DynamicObject[] load = BusinessDataServiceHelper.load("eafc_arc_org", EafcUtil.getAllFieldSql("eafc_arc_org"),
                    new QFilter("id", "in", CollectionUtil.convertToLongList(delIds)).toArray());
            try (TXHandle tx = TX.required()) {
                try {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "eafc_arc_org", load, OperateOption.create());
                    if (!operationResult.isSuccess()) {
                        // A failed result is turned into an exception, so the catch below marks
                        // the transaction for rollback and shows the messages. The exception is
                        // not rethrown.
                        throw new KDBizException(
                                ResManager.loadKDString("删除失败:", "OrgListPlugin_3", "eafc-syset", new Object[0])
                                        + operationResult.getAllErrorOrValidateInfo()
                        );
                    }else{
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功", "OrgListPlugin_4", "eafc-syset", new Object[0]));
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    getView().showErrorNotification(e.getMessage());
                }
            }
        }else {
            // 选中的节点连同其全部下级一起删除
            Set<String> tmpDelIds = new HashSet<>(delIds);
            // A set keeps overlapping subtrees from being counted twice. For example, selecting A
            // and its child B, where A has children B and C, gives {A, B, C}.
            for (int i = 0; i < treeNodeListByIds.size(); i++) {
                TreeNode node = treeNodeListByIds.get(i);
                List<String> allChild = TreeNodeUtil.getAllChild(node);
                tmpDelIds.addAll(allChild);
            }

            int size = tmpDelIds.size();
            if (!tmpDelIds.isEmpty()) {
                DynamicObject[] load = BusinessDataServiceHelper.load("eafc_arc_org", EafcUtil.getAllFieldSql("eafc_arc_org"),
                        new QFilter("id", "in", CollectionUtil.convertToLongList(new ArrayList<>(tmpDelIds))).toArray());
                try (TXHandle tx = TX.required()) {
                    try {
                        // The expanded set goes through the same delete operation and rollback
                        // handling as the branch above.
                        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "eafc_arc_org", load, OperateOption.create());
                        if (!operationResult.isSuccess()) {
                            throw new KDBizException(
                                    ResManager.loadKDString("删除失败:", "OrgListPlugin_3", "eafc-syset", new Object[0])
                                            + operationResult.getAllErrorOrValidateInfo()
                            );
                        }else{
                            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "OrgListPlugin_4", "eafc-syset", new Object[0]));
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        getView().showErrorNotification(e.getMessage());
                    }
                }
            }
        }



        // Runs after both branches, and after a failure too, so the list and tree always show what
        // is actually stored.
        PageUtils.refreshList((ListView) getView());
        refreshTree();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key comes from the FormOperate that raised the event.
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("eafc_new".equals(operateKey)) {
            BillShowParameter bsp = new BillShowParameter();
            IFormView parentView = this.getView().getParentView();
            // The tree form caches its selected node under "org_node_select" as a numeric string.
            // It is handed to the new record form as a Long so the form knows which node was
            // selected.
            String selectCacheId = parentView.getPageCache().get("org_node_select");
            if (StringUtils.isNotBlank(selectCacheId)) {
                bsp.setCustomParam("org_node_select", Long.parseLong(selectCacheId));
            }

            bsp.setFormId("eafc_arc_org");
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            bsp.setStatus(OperationStatus.ADDNEW);
            StyleCss styleCss = new StyleCss();
            // The record form opens as a fixed 1366 by 768 modal, and its close callback refreshes
            // both the list and the tree.
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            bsp.getOpenStyle().setInlineStyleCss(styleCss);
            bsp.setCloseCallBack(new CloseCallBack(this, EAFC_EDIT_ORG_CLOSE_CALLBACK));
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        int index = args.getRowIndex();
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        // Only the number column is intercepted. Cancelling the default link opens the same record
        // form in EDIT status for the clicked row's primary key.
        if ("number".equals(fieldName)) {
            ListSelectedRow currentRow = evt.getCurrentRow();
            args.setCancel(true);
            BillShowParameter bsp = new BillShowParameter();
            IFormView parentView = this.getView().getParentView();
            String selectCacheId = parentView.getPageCache().get("org_node_select");
            if (StringUtils.isNotBlank(selectCacheId)) {
                bsp.setCustomParam("org_node_select", Long.parseLong(selectCacheId));
            }

            bsp.setPkId(currentRow.getPrimaryKeyValue());
            bsp.setFormId("eafc_arc_org");
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            bsp.setStatus(OperationStatus.EDIT);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            bsp.getOpenStyle().setInlineStyleCss(styleCss);
            bsp.setCloseCallBack(new CloseCallBack(this, EAFC_EDIT_ORG_CLOSE_CALLBACK));
            this.getView().showForm(bsp);
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        // The standard delete operation only needs the tree rebuilt here.
        if ("delete".equals(operateKey)) {
            refreshTree();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String action = event.getActionId();
        Object returnData = event.getReturnData();
        switch (action) {
            case ORGACTION:
                // Non-string return data is ignored. A blank string adds nothing but still
                // refreshes the list and the tree. "101,102" becomes {"101", "102"}.
                if(returnData instanceof String){

                    if(StringUtils.isBlank(returnData.toString())){
                        refreshEafcOrg(Sets.newHashSetWithExpectedSize(0));
                        return;
                    }

                    String[] split = ((String) returnData).split(",");
                    Set<String> orgsSet = Arrays.stream(split)
                            .collect(Collectors.toSet());
                    refreshEafcOrg(orgsSet);
                }
                break;
            case EAFC_EDIT_ORG_CLOSE_CALLBACK:
                PageUtils.refreshList((ListView) getView());
                refreshTree();
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The tree form puts a Set of Long ids under "id". When it is present it becomes an "in"
        // filter; when it is absent the list is unfiltered.
        Map<String, Object> param = formShowParameter.getCustomParams();
        Object orgIds = param.get("id");
        if(orgIds != null){
            List<QFilter> qFilters = e.getQFilters();
            log.info("过滤组织：{}", orgIds);
            qFilters.add(new QFilter("id","in", orgIds));
        }
    }


    private void refreshEafcOrg(Set<String> orgsSet) {
        refreshEafcOrgOld(orgsSet);
    }

    /**
     * Runs on the pool thread started by itemClick: a full sync through EafcOrgUtil, then a tree
     * refresh.
     */
    private void refreshEafcOrg() {
        EafcOrgUtil.updateEafcOrg(getView());
        refreshTree();
    }

    private void refreshEafcOrgOld(Set<String> orgsSet) {
        // Struct map keys are string ids, and only ids not already present are added. For example,
        // with "101" present and {"101", "102"} selected, neeAddId is [102]. Tokens are parsed
        // exactly as split left them.
        Map<String, TreeNode> eafcOrgStruct = EafcOrgUtil.queryEafcOrgStruct(true);
        List<Long> neeAddId = orgsSet.stream().filter((v) -> eafcOrgStruct.get(v) == null)
                .map(Long::parseLong)
                .collect(Collectors.toList());
        if (!neeAddId.isEmpty()) {
            // Names and numbers come from bos_org. An id that bos_org does not return produces no
            // record.
            DynamicObject[] bosOrgs = BusinessDataServiceHelper.load("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", neeAddId)});
            log.info("新增组织id：{}", neeAddId);
            // Each new record links the source organization, records the current user and time,
            // copies its name and number, and gets the enable, status and type constants.
            List<DynamicObject> newOrgDynList = Arrays.stream(bosOrgs).map((v) -> {
                DynamicObject newOrg = BusinessDataServiceHelper.newDynamicObject("eafc_arc_org");
                newOrg.set("eafc_orgfield", v);
                newOrg.set("creator", RequestContext.get().getCurrUserId());
                newOrg.set("createtime", new Date());
                newOrg.set("eafc_orgfield", v);
                newOrg.set("enable", EafcArcOrgConstant.Enable.VAR_1.getValue());
                newOrg.set("status", EafcArcOrgConstant.Status.VAR_C.getValue());
                newOrg.set("name", v.getString("name"));
                newOrg.set("number", v.getString("number"));
                newOrg.set("eafc_type", EafcArcOrgConstant.Type.VAR_2.getValue());
                return newOrg;
            }).collect(Collectors.toList());
            // All new records are saved in a single call.
            SaveServiceHelper.save(newOrgDynList.toArray(new DynamicObject[]{}));
        }
        PageUtils.refreshList((ListView) getView());
        refreshTree();
    }

    private void refreshTree() {
        // Only acts when this list is embedded in a parent whose entity defines a "refreshtree"
        // operation. Invoking it triggers the parent's tree rebuild, and sendFormAction pushes the
        // parent's changes to the client.
        if (this.getView().getParentView() != null) {
            MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
            String operateStr = metadataService.loadEntityOperationMeta(this.getView().getParentView().getEntityId(), "refreshtree");
            if (!StringUtils.isEmpty(operateStr)) {
                this.getView().getParentView().invokeOperation("refreshtree");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }
}

/*
 * A tree form that hosts the archive organization list and drives its filter. After binding, it
 * builds the tree, opens the list inside the "eafc_org_list" container filtered to the root's
 * structure, and caches both the list page id and the selected node. Clicking a node or toggling
 * the include-child checkbox recomputes the id set and writes it into the list's "id" parameter,
 * which the list's setFilter reads. A "refreshtree" operation rebuilds the tree from fresh
 * structure data.
 */
package kd.eafc.syset.formplugin.org;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.eafc.common.util.EafcOrgUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 档案组织树插件
 */
public class OrgTreeEditFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getControl("eafc_treeview");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The tree is built first. The root id is then cached as the selection, so the checkbox
        // handler and the list's new and edit forms have a node before any click.
        this.initRoot();
        TreeNode root = EafcOrgUtil.rootNode();
        this.initOrgList(root.getId());
        this.putCache("org_node_select", root.getId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Set<Long> ids;
        switch (key) {
            case "eafc_chkincludechild":
                // Reuses the cached selection and takes the checkbox's new value from the first
                // change.
                String id = this.getCache("org_node_select");
                Boolean includeChild = (Boolean)e.getChangeSet()[0].getNewValue();
                ids = EafcOrgUtil.getStructChild(id, includeChild);
                this.setListFilter(ids);
                break;
            default:
                break;
        }
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        Object id = evt.getNodeId();
        // Stored as a string, because the list parses this cache entry with Long.parseLong.
        this.putCache("org_node_select", id.toString());
        Boolean includeChild = (Boolean)this.getModel().getValue("eafc_chkincludechild");
        Set<Long> ids = EafcOrgUtil.getStructChild(id, includeChild);
        this.setListFilter(ids);
        TreeView tree = this.getControl("eafc_treeview");
        tree.expand(id.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        if (StringUtils.equals("refreshtree", opKey)) {
            // Reached when OrgListPlugin.refreshTree invokes "refreshtree" on this view.
            Map<String, TreeNode> structOrgMap = EafcOrgUtil.queryEafcOrgStruct(true);
            EafcOrgUtil.setTreeView(this.getView(), "eafc_treeview", structOrgMap);
        }

    }

    private void setListFilter(Set<Long> ids) {
        // The page id was cached by initOrgList. If no view is found for it, the filter change is
        // dropped.
        String listPageId = this.getCache("org_list_pageid");
        IFormView listView = this.getView().getView(listPageId);
        if (listView != null) {
            // 同步更新缓存中的显示参数，保证列表刷新后过滤条件仍生效
            IPageCache pageCache = listView.getPageCache();
            // The serialized show parameter in the list's cache is rewritten too, so the filter
            // survives the list rebuilding its parameter on refresh.
            String parameter = pageCache.get(FormShowParameter.class.getSimpleName());
            if (StringUtils.isNotBlank(parameter)) {
                FormShowParameter formShowParameter = FormShowParameter.fromJsonString(parameter);
                formShowParameter.setCustomParam("id", ids);
                pageCache.put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(formShowParameter));
            }

            listView.getFormShowParameter().setCustomParam("id", ids);
            // updateView re-queries the list with the new ids, and sendFormAction pushes the
            // embedded view's changes to the client.
            listView.updateView();
            this.getView().sendFormAction(listView);
        }

    }

    private void initOrgList(Object id) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_arc_org");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_org_list");
        lsp.setShowTitle(false);
        Map<String, Object> param = Maps.newHashMap();
        // The initial filter follows the checkbox value at bind time.
        param.put("id", EafcOrgUtil.getStructChild(id, (Boolean)this.getModel().getValue("eafc_chkincludechild")));
        lsp.setCustomParams(param);
        this.getView().showForm(lsp);
        // The page id is read after showForm, then cached so setListFilter can find the embedded
        // list later.
        String pageId = lsp.getPageId();
        this.putCache("org_list_pageid", pageId);
    }

    private void initRoot() {
        EafcOrgUtil.initEafcOrg(this.getView(), "eafc_treeview");
    }

    /**
     * Strings are stored raw, maps as fastjson JSON, and everything else through
     * SerializationUtils. A blank key stores nothing.
     */
    private void putCache(String key, Object value) {
        if (!StringUtils.isBlank(key)) {
            if (value instanceof String) {
                this.getPageCache().put(key, (String)value);
            } else if (value instanceof Map) {
                this.getPageCache().put(key, JSONObject.toJSONString(value));
            } else {
                this.getPageCache().put(key, SerializationUtils.toJsonString(value));
            }

        }
    }

    /**
     * A blank key returns an empty string. Otherwise the page cache's value for the key is
     * returned as is.
     */
    private String getCache(String key) {
        if (StringUtils.isBlank(key)) {
            return "";
        } else {
            return this.getPageCache().get(key);
        }
    }
}

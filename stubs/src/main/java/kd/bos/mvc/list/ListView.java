package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Meta;

/**
 * Stand-in for the host platform: an open list. It lists the stored rows of its entity under the
 * list filters (the show parameter's filter, the tree node filter, the plug-ins' setFilter), prints
 * them, keeps the selection, and opens the bill of a row on a hyperlink click. Tree lists
 * ({@code tree: true} or a {@code treeroot} in the metadata) ask refreshNode for the nodes.
 */
public class ListView extends FormView implements IListView, ITreeModel {
    private final String listId;
    private final String entity;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<DynamicObject> rows = new ArrayList<>();
    private TreeNode root;
    private String currentNodeId;
    private QFilter nodeFilter;
    private String syncedParameter;

    /** @param meta the list form's metadata (null for a plain list of the entity) */
    public ListView(ListShowParameter parameter, Meta meta, String listId, String entity) {
        super(parameter, meta);
        this.listId = listId;
        this.entity = entity;
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    public String getFormId() {
        return listId;
    }

    @Override
    protected MainEntityType modelType() {
        return transientType(listId, meta == null ? new java.util.LinkedHashMap<>() : meta.fields);
    }

    @Override
    protected void prepareControls() {
        if (!(control("billlistap") instanceof BillList)) {
            addControl("billlistap", new BillList(), null);
        }
        if (!(control("toolbarap") instanceof kd.bos.form.control.Toolbar)) {
            addControl("toolbarap", new kd.bos.form.control.Toolbar(), null);
        }
        if (isTree() && !(control("treeview") instanceof TreeView)) {
            addControl("treeview", new TreeView(), null);
        }
        for (AbstractFormPlugin p : plugins) {
            ((kd.bos.form.control.Toolbar) control("toolbarap")).addItemClickListener(p);
        }
        syncedParameter = getPageCache().get(FormShowParameter.class.getSimpleName());
    }

    @Override
    protected void createOrLoad(Object pk) {
        GetEntityTypeEventArgs ge = new GetEntityTypeEventArgs(this);
        eachList(p -> p.getEntityType(ge));
        super.createOrLoad(null);
    }

    @Override
    protected void afterBind() {
        if (isTree()) {
            Object rootId = meta.raw.get("treeroot");
            root = new TreeNode(null, rootId == null ? "0" : String.valueOf(rootId), "");
            RefreshNodeEvent e = new RefreshNodeEvent(this, root.getId());
            eachTree(p -> p.refreshNode(e));
            if (e.getChildNodes() != null) {
                for (TreeNode n : e.getChildNodes()) {
                    root.addChild(n);
                }
            }
            Control tv = control("treeview");
            if (tv instanceof TreeView) {
                ((TreeView) tv).addNode(root);
            }
            print("tree: " + listId + " " + nodes(root));
        }
        refresh();
    }

    private String nodes(TreeNode n) {
        StringBuilder sb = new StringBuilder(n.getId());
        if (n.getText() != null && !n.getText().isEmpty()) {
            sb.append('(').append(n.getText()).append(')');
        }
        if (n.getChildren() != null && !n.getChildren().isEmpty()) {
            List<String> c = new ArrayList<>();
            for (TreeNode ch : n.getChildren()) {
                c.add(nodes(ch));
            }
            sb.append('[').append(String.join(", ", c)).append(']');
        }
        return sb.toString();
    }

    private boolean isTree() {
        return meta != null && (Boolean.TRUE.equals(meta.raw.get("tree")) || meta.raw.get("treeroot") != null);
    }

    private void eachList(java.util.function.Consumer<AbstractListPlugin> hook) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                hook.accept((AbstractListPlugin) p);
            }
        });
    }

    private void eachTree(java.util.function.Consumer<AbstractTreeListPlugin> hook) {
        each(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                hook.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    /** list columns: the {@code columns} of the list metadata, else number and name */
    @SuppressWarnings("unchecked")
    private List<IListColumn> columns() {
        List<IListColumn> cols = new ArrayList<>();
        Object spec = meta == null ? null : meta.raw.get("columns");
        if (spec instanceof List) {
            for (Object c : (List<Object>) spec) {
                String s = String.valueOf(c);
                cols.add(s.startsWith("op:") ? new ListOperationColumnDesc("operatecol", s.substring(3).split(","))
                        : new ListColumn(s));
            }
        } else {
            cols.add(new ListColumn("number"));
            cols.add(new ListColumn("name"));
        }
        return cols;
    }

    // ------------------------------------------------------------------ IListView

    @Override
    public String getBillFormId() {
        return entity;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1).getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    /** a list view shows its rows again under the current filters */
    @Override
    public void updateView() {
        refresh();
    }

    /** loads and prints the rows under the current filters */
    @Override
    public void refresh() {
        // a plug-in may change the show parameter kept in the page cache (the host reads it back on refresh)
        String cached = getPageCache().get(FormShowParameter.class.getSimpleName());
        if (cached != null && !cached.equals(syncedParameter)) {
            parameter.getCustomParams().putAll(FormShowParameter.fromJsonString(cached).getCustomParams());
            syncedParameter = cached;
        }
        List<QFilter> custom = new ArrayList<>(listParameter().getListFilterParameter() == null ? List.of()
                : listParameter().getListFilterParameter().all());
        if (nodeFilter != null) {
            custom.add(nodeFilter);
        }
        FilterContainerInitArgs fci = new FilterContainerInitArgs(this);
        eachList(p -> p.filterContainerInit(fci));
        for (FilterColumn fc : fci.getFilterColumns().values()) {
            Object[] dv = fc.getDefaultValues();
            if (dv != null && dv.length > 0 && !(dv.length == 1 && (dv[0] == null || "".equals(dv[0])))) {
                custom.add(new QFilter(fc.getFieldName(), QCP.in, java.util.Arrays.asList(dv)));
            }
        }
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(this, columns());
        eachList(p -> p.beforeCreateListColumns(colArgs));
        BeforeCreateListDataProviderArgs dpArgs = new BeforeCreateListDataProviderArgs(this);
        eachList(p -> p.beforeCreateListDataProvider(dpArgs));
        SetFilterEvent fe = new SetFilterEvent(this, custom);
        eachList(p -> p.setFilter(fe));
        List<QFilter> all = new ArrayList<>(fe.getCustomQFilters());
        all.addAll(fe.getQFilters());
        ListDataProvider provider = dpArgs.getListDataProvider() != null ? dpArgs.getListDataProvider() : new ListDataProvider();
        provider.setEntityName(entity);
        provider.setQFilters(all);
        // Every matching row is read as one page from index 0, where the platform's list loads its
        // rows a page at a time.
        DynamicObjectCollection page = provider.getData(0, Integer.MAX_VALUE);
        BeforePackageDataEvent bp = new BeforePackageDataEvent(this, page);
        eachList(p -> p.beforePackageData(bp));
        rows.clear();
        rows.addAll(page);
        List<String> shown = new ArrayList<>();
        for (IListColumn c : colArgs.getListColumns()) {
            shown.add(c.getListFieldKey());
        }
        print("list: " + listId + " filter=" + all + " rows=" + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            StringBuilder sb = new StringBuilder("row: ").append(r.getPkValue());
            for (IListColumn c : colArgs.getListColumns()) {
                Object v;
                if (c instanceof ListOperationColumnDesc) {
                    List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                    for (String k : ((ListOperationColumnDesc) c).getOperationKeys()) {
                        items.add(new kd.bos.form.operatecol.OperationColItem(k));
                    }
                    v = items;
                } else {
                    v = value(r, c.getListFieldKey());
                }
                PackageDataEvent pe = new PackageDataEvent(c, r, i, v);
                eachList(p -> p.packageData(pe));
                Object shownValue = pe.getFormatValue();
                if (c instanceof ListOperationColumnDesc) {
                    List<String> keys = new ArrayList<>();
                    for (Object o : (List<?>) shownValue) {
                        kd.bos.form.operatecol.OperationColItem it = (kd.bos.form.operatecol.OperationColItem) o;
                        if (it.isVisible()) {
                            keys.add(it.getOperationKey() + (it.isLocked() ? "(locked)" : ""));
                        }
                    }
                    shownValue = keys;
                }
                sb.append(' ').append(c.getListFieldKey()).append('=').append(shownValue);
            }
            print(sb.toString());
        }
        selected.removeIf(s -> rows.stream().noneMatch(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(s.getPrimaryKeyValue()))));
    }

    private static Object value(DynamicObject r, String path) {
        try {
            Object v = r.get(path);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** selects listed rows by primary key */
    public void select(List<String> pks) {
        selected.clear();
        for (String pk : pks) {
            DynamicObject r = rows.stream().filter(x -> String.valueOf(x.getPkValue()).equals(pk)).findFirst().orElse(null);
            if (r == null) {
                print("error: row " + pk + " is not listed");
                continue;
            }
            selected.add(new ListSelectedRow(r.getPkValue(), r.containsProperty("number") ? r.getString("number") : null));
        }
        print("selected: " + selected.size());
    }

    /** a hyperlink click on a listed row: the plug-ins, then (not cancelled) the row's bill opens */
    @Override
    public void link(String field, int row) {
        if (row < 0 || row >= rows.size()) {
            print("error: no list row " + row);
            return;
        }
        DynamicObject r = rows.get(row);
        ListSelectedRow current = new ListSelectedRow(r.getPkValue(), r.containsProperty("number") ? r.getString("number") : null);
        selected.clear();
        selected.add(current);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(control("billlistap"), field, row, current));
        eachList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(r.getPkValue(), OperationStatus.EDIT);
        }
    }

    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter bsp = new BillShowParameter();
        Object billForm = meta == null ? null : meta.raw.get("billform");
        bsp.setFormId(billForm == null ? entity : String.valueOf(billForm));
        bsp.setPkId(pk);
        bsp.setStatus(status);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bsp);
        eachList(p -> p.beforeShowBill(e));
        showForm(bsp);
    }

    /** a tree node click: the tree listeners and tree plug-ins, then the list filtered by the node */
    public void clickNode(String treeKey, String nodeId) {
        currentNodeId = nodeId;
        Control c = control(treeKey);
        TreeNodeEvent e = new TreeNodeEvent(c == null ? this : c, null, nodeId);
        List<Object> done = new ArrayList<>();
        if (c instanceof TreeView) {
            for (TreeNodeClickListener l : new ArrayList<>(((TreeView) c).getTreeNodeClickListeners())) {
                l.treeNodeClick(e);
                done.add(l);
            }
        }
        eachTree(p -> {
            if (!done.contains(p)) {
                p.treeNodeClick(e);
            }
        });
        nodeFilter = null;
        eachTree(p -> {
            QFilter f = p.getNodeClickFilter();
            if (f != null) {
                nodeFilter = f;
            }
        });
        refresh();
    }

    @Override
    protected OperationResult runOperation(String key, String type) {
        if ("refresh".equals(type)) {
            refresh();
            return new OperationResult();
        }
        if ("new".equals(type) || "addnew".equals(type)) {
            showBill(null, OperationStatus.ADDNEW);
            return new OperationResult();
        }
        if (!List.of("save", "submit", "audit", "unaudit", "delete", "enable", "disable").contains(type)) {
            OperationResult r = super.runOperation(key, type);
            // an operation the host does not carry out on a list succeeds for the selected rows
            if (r != null && r.isSuccess() && r.getSuccessPkIds().isEmpty()) {
                r.getSuccessPkIds().addAll(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
            }
            return r;
        }
        if (selected.isEmpty()) {
            print("tip: 请选择要执行的数据。");
            return new OperationResult();
        }
        Object[] pks = selected.getPrimaryKeyValues();
        OperationResult r = OperationServiceHelper.executeOperate(type, entity, pks, OperateOption.create());
        report(r, type, entity, pks);
        if (r.isSuccess()) {
            selected.clear();
            refresh();
        }
        return r;
    }

    @Override
    protected List<ItemClickListener> itemListeners(String toolbarKey) {
        return super.itemListeners(toolbarKey == null ? "toolbarap" : toolbarKey);
    }

    // ------------------------------------------------------------------ ITreeModel

    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public String getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void show() {
        print("list: " + listId + " params=" + JSON.toJSONString(parameter.getCustomParams()) + " selected="
                + java.util.Arrays.toString(selected.getPrimaryKeyValues()));
        if (meta != null && !meta.fields.isEmpty()) {
            // the list form's own fields (e.g. its include-children box)
            super.show();
        }
    }
}

/*
 * Opens a form through `open`, which builds a `ListView` or a plain view from the show parameter
 * and the form's metadata kind, and then runs `start`. `start` sets the page id, builds the model,
 * creates each plug-in named in the metadata, and registers the view in `Host.VIEWS`. It then
 * calls initialize, registerListener and preOpenForm, where a cancel removes the view again, then
 * loads or creates the data, then beforeBindData and afterBindData, and then binds rows. Controls
 * are made on first request from their metadata spec or the model property's type, and each passes
 * through onGetControl. An operation runs beforeDoOperation, then `runOperation`, which handles
 * close, entry deletion, copy and stored-record operations, and then afterDoOperation.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the host platform (internal): an open form. It creates the model and the plug-ins
 * named in the form's metadata, runs the host lifecycle, keeps the controls, and prints each effect
 * (messages, visibility, opened and closed forms ...) as one line through {@link Host}.
 * A form id without metadata opens as a bare form that shows its parameters.
 */
public class FormView implements IFormView {
    /** operations the host carries out on stored records */
    private static final List<String> STORE_OPS = List.of("save", "submit", "audit", "unaudit", "delete", "enable", "disable");

    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected final String formId;
    protected String pageId;
    protected FormView parent;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Object> captions = new LinkedHashMap<>();
    private Object returnData;
    private DynamicObject copySource;
    private boolean closed;
    /** whether the data has been bound (updates before that are shown by the binding) */
    private boolean bound;

    protected FormView(FormShowParameter parameter, Meta meta) {
        this.parameter = parameter;
        this.meta = meta;
        this.formId = meta != null ? meta.id : parameter.getFormId();
    }

    // ------------------------------------------------------------------ opening

    /** Opens a form (a list for a ListShowParameter) with the host lifecycle; null when a plug-in cancelled it. */
    public static FormView open(FormShowParameter p, FormView parent) {
        return open(p, parent, null);
    }

    /** Opens a bill or base data form with a copy of a record (the copy operation); plug-ins get afterCopyData. */
    public static FormView open(FormShowParameter p, FormView parent, DynamicObject copy) {
        FormView v;
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            String id = lp.getBillFormId() != null ? lp.getBillFormId() : lp.getFormId();
            Meta m = Meta.get(id);
            if (m != null && !"list".equals(m.kind)) {
                // a bill or base data form names the list form of its entity with "listform";
                // without one the entity is listed with no list plug-ins
                Object listForm = m.raw.get("listform");
                Meta lm = listForm == null ? null : Meta.get(String.valueOf(listForm));
                v = lm != null ? new ListView(lp, lm, lm.id, lm.entity) : new ListView(lp, null, id, m.entity);
            } else {
                v = new ListView(lp, m, id, m != null && m.entity != null ? m.entity : id);
            }
        } else {
            Meta m = Meta.get(p.getFormId());
            if (m != null && "list".equals(m.kind)) {
                ListShowParameter lp = new ListShowParameter();
                lp.setBillFormId(m.id);
                lp.setCustomParams(p.getCustomParams());
                lp.setPageId(p.getPageId());
                v = new ListView(lp, m, m.id, m.entity != null ? m.entity : m.id);
            } else {
                v = new FormView(p, m);
            }
        }
        v.parent = parent;
        v.copySource = copy;
        return v.start() ? v : null;
    }

    protected boolean start() {
        pageId = parameter.getPageId() != null ? parameter.getPageId() : Host.newPageId(formId);
        parameter.setPageId(pageId);
        if (parent != null) {
            parameter.setParentPageId(parent.pageId);
        }
        pageCache.put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(parameter));
        model = new Model(modelType());
        model.setListener(new ModelEvents());
        if (meta != null) {
            for (String name : meta.plugins) {
                try {
                    AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                    p.setView(this);
                    plugins.add(p);
                } catch (ReflectiveOperationException | LinkageError e) {
                    print("error: plug-in " + name + " not available (" + e + ")");
                }
            }
        }
        Host.VIEWS.put(pageId, this);
        prepareControls();
        String params = JSON.toJSONString(parameter.getCustomParams());
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        String target = parameter.getOpenStyle().getShowType() == ShowType.InContainer
                ? " in=" + parameter.getOpenStyle().getTargetKey() : "";
        print("open: " + formId + (pk != null ? " pk=" + pk : "") + target + " params=" + params
                + (meta == null ? " (bare form)" : ""));
        OperationStatus status = parameter.getStatus();
        each(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        each(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        each(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Host.VIEWS.remove(pageId);
            print("cancel: " + (pre.getCancelMessage() == null ? formId : pre.getCancelMessage()));
            return false;
        }
        createOrLoad(pk);
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        bound = true;
        if (parameter.getStatus() != status) {
            print("status: " + formId + " " + parameter.getStatus());
        }
        afterBind();
        return true;
    }

    /** the type of the model: the form's entity, or a transient type of the form's fields */
    protected MainEntityType modelType() {
        if (meta == null) {
            return new MainEntityType(formId);
        }
        return EntityMetadataCache.getDataEntityType(meta.id);
    }

    protected void createOrLoad(Object pk) {
        boolean stored = meta != null && ("bill".equals(meta.kind) || "base".equals(meta.kind));
        if (stored && copySource != null) {
            model.setDataEntity(copySource);
            EventObject e = new EventObject(this);
            each(p -> p.afterCopyData(e));
            return;
        }
        if (stored && pk != null && !"0".equals(String.valueOf(pk))) {
            LoadDataEventArgs le = new LoadDataEventArgs(this);
            each(p -> p.loadData(le));
            if (!le.isCancel()) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, meta.entity);
                if (obj == null) {
                    print("error: " + meta.entity + " " + pk + " not found");
                } else {
                    model.setDataEntity(obj);
                }
            }
            EventObject e = new EventObject(this);
            each(p -> p.afterLoadData(e));
            return;
        }
        if (stored) {
            model.setDataEntity(BusinessDataServiceHelper.newDynamicObject(meta.entity));
        }
        // the fields' default values in the metadata ("defaults: {field: value}")
        Object defaults = meta == null ? null : meta.raw.get("defaults");
        if (defaults instanceof Map) {
            ((Map<?, ?>) defaults).forEach((k, v) -> model.getDataEntity().set(String.valueOf(k), v));
        }
        EventObject e = new EventObject(this);
        each(p -> p.afterCreateNewData(e));
        model.setDataChanged(false);
    }

    /** controls the host gives a form before its plug-ins register listeners (lists: the grid and toolbar) */
    protected void prepareControls() {
    }

    /** after the data is bound (lists load their rows here; forms bind their entry rows and embedded lists) */
    protected void afterBind() {
        if (meta != null) {
            meta.controls.keySet().forEach(this::bind);
        }
    }

    /** shows a control's rows: an embedded list lists its entity, an entry grid hands each row's operation column to its listeners */
    private void bind(String key) {
        String[] spec = controlSpec(key);
        if (spec.length > 1 && "BillList".equals(spec[0])) {
            ((BillList) control(key)).refresh();
        }
        for (String k : meta.controls.keySet()) {
            // an operation column: "OperationColumn <entry> <item> ..."; its items are hidden until a listener shows them
            String[] col = controlSpec(k);
            if (col.length < 2 || !"OperationColumn".equals(col[0]) || !col[1].equals(key) || !(control(key) instanceof EntryGrid)) {
                continue;
            }
            DynamicObjectCollection rows = model.getEntryEntity(key);
            for (int i = 0; i < rows.size(); i++) {
                List<OperationColItem> items = new ArrayList<>();
                for (int j = 2; j < col.length; j++) {
                    OperationColItem item = new OperationColItem(col[j]);
                    item.setVisible(false);
                    items.add(item);
                }
                PackageDataEvent pe = new PackageDataEvent(control(k), rows.get(i), i, items);
                for (PackageDataListener l : ((EntryGrid) control(key)).getPackageDataListeners()) {
                    l.packageData(pe);
                }
                print("ops: " + k + "[" + i + "]=" + items.stream().filter(OperationColItem::isVisible)
                        .map(OperationColItem::getOperationKey).collect(Collectors.joining(",")));
            }
        }
    }

    /** calls a hook on every plug-in, in metadata order */
    public void each(Consumer<AbstractFormPlugin> hook) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            hook.accept(p);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void print(String line) {
        Host.print(line);
    }

    public String getFormId() {
        return formId;
    }

    public Meta getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta != null && meta.entity != null ? meta.entity : formId;
    }

    @Override
    public IFormView getView(String pageId) {
        FormView v = Host.VIEWS.get(pageId);
        return v == null || v.closed ? null : v;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) control(key);
    }

    /** the control with this key (made on first use from the metadata), or null when the form has none */
    public Control control(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c != null) {
            return c;
        }
        c = createControl(key);
        if (c == null) {
            return null;
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key, c);
        each(p -> p.onGetControl(args));
        return addControl(key, args.getControl(), null);
    }

    /** registers a control (also used for tab pages added at run time) */
    public Control addControl(String key, Control c, Object caption) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
        if (caption != null) {
            captions.put(key, caption);
        }
        return c;
    }

    protected Control createControl(String key) {
        String[] parts = controlSpec(key);
        if (parts.length > 0) {
            Control c = newControl(parts[0]);
            if (c instanceof Tab) {
                for (int i = 1; i < parts.length; i++) {
                    ((Tab) c).getPages().add(parts[i]);
                }
                if (parts.length > 1) {
                    // the first page is current when the form opens (no listener is registered yet)
                    ((Tab) c).select(parts[1]);
                }
            }
            return c;
        }
        if (meta != null && model != null) {
            if (model.getDataEntityType().getProperties().get(key) instanceof EntryProp || meta.entries.containsKey(key)) {
                return key.contains("tree") ? new TreeEntryGrid() : new EntryGrid();
            }
            IDataEntityProperty p = model.getProperty(key);
            if (p instanceof MulBasedataProp) {
                return new MulBasedataEdit();
            }
            if (p instanceof BasedataProp) {
                return new BasedataEdit();
            }
            if (p instanceof FieldProp) {
                String t = ((FieldProp) p).getFieldType();
                return "combo".equals(t) ? new ComboEdit() : "text".equals(t) ? new TextEdit() : new FieldEdit();
            }
        }
        return null;
    }

    private static Control newControl(String type) {
        switch (type) {
            case "Tab": return new Tab();
            case "TabPage": return new TabPageAp.Page();
            case "TreeView": return new TreeView();
            case "BillList": return new BillList();
            case "EntryGrid": return new EntryGrid();
            case "TreeEntryGrid": return new TreeEntryGrid();
            case "CardEntry": return new CardEntry();
            case "Button": return new Button();
            case "Label": return new Label();
            case "Toolbar": return new Toolbar();
            case "Search": return new Search();
            case "CodeEdit": return new CodeEdit();
            case "AttachmentPanel": return new AttachmentPanel();
            case "OperationColumn": return new OperationColumn();
            case "TextEdit": return new TextEdit();
            case "ComboEdit": return new ComboEdit();
            case "BasedataEdit": return new BasedataEdit();
            case "MulBasedataEdit": return new MulBasedataEdit();
            case "FieldEdit": return new FieldEdit();
            default: return new Control();
        }
    }

    /** the words of a control's spec in the metadata ("Tab page1 page2"); none when the form has no such control */
    public String[] controlSpec(String key) {
        String spec = meta == null ? null : meta.controls.get(key);
        return spec == null ? new String[0] : spec.trim().split("\\s+");
    }

    /** the operation a button or toolbar item runs (second word of its control spec), or null */
    public String operationOf(String key) {
        String[] parts = controlSpec(key);
        return parts.length > 1 && ("Item".equals(parts[0]) || "Button".equals(parts[0])) ? parts[1] : null;
    }

    @Override
    public Control getFlexControl(String key, int row) {
        return control(key);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Object getService(Class<?> type) {
        if (type == IClientViewProxy.class) {
            return (IClientViewProxy) (key, property, value) -> print("property: " + key + "." + property + "=" + value);
        }
        return null;
    }

    @Override
    public void showForm(FormShowParameter p) {
        FormView child = open(p, this);
        if (child != null && p.getOpenStyle().getShowType() != ShowType.InContainer && !child.closed) {
            Host.current = child;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            print("cancel: close " + formId);
            return;
        }
        closed = true;
        Host.VIEWS.remove(pageId);
        for (FormView v : Host.views()) {
            if (v.parent == this) {
                v.closed = true;
                Host.VIEWS.remove(v.pageId);
            }
        }
        print("closed: " + formId + (returnData == null ? "" : " return=" + JSON.toJSONString(returnData)));
        if (Host.current == this) {
            Host.current = parent;
        }
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof kd.bos.form.ICloseCallBack) {
            ((kd.bos.form.ICloseCallBack) cb.getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the console shows every effect at once, so there is nothing left to send
    }

    @Override
    public void updateView() {
        // the console shows values on demand ("show"); rows of grids and lists are bound again
        if (bound) {
            afterBind();
        }
    }

    @Override
    public void updateView(String key) {
        if (bound && meta != null) {
            bind(key);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        captions.put(key, metadata.get("text"));
        print("meta: " + key + " " + JSON.toJSONString(metadata));
    }

    @Override
    public void setFormTitle(LocaleString title) {
        print("title: " + title);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        print("visible: " + String.join(",", keys) + "=" + visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        print("enable: " + String.join(",", keys) + "=" + enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        print("enable: " + String.join(",", keys) + "[" + row + "]=" + enable);
    }

    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer showTime) {
        print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        print("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        print("message: " + message + (detail == null ? "" : " " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.confirm = listener;
        Host.confirmView = this;
        print("confirm: " + message + " [" + options + "]");
    }

    /** the person answers the open confirm box */
    public static void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = Host.confirm;
        FormView v = Host.confirmView;
        Host.confirm = null;
        Host.confirmView = null;
        if (l == null) {
            Host.print("error: no confirm box is open");
            return;
        }
        if (result == MessageBoxResult.OK) {
            // the host hands the OK button of a confirm box back as Yes
            result = MessageBoxResult.Yes;
        }
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(v, l.getCallBackId(), result));
        }
    }

    @Override
    public void download(String url) {
        print("download: " + url);
    }

    // ------------------------------------------------------------------ operations and clicks

    @Override
    public OperationResult invokeOperation(String operateKey) {
        Meta.Op op = meta == null ? null : meta.operations.get(operateKey);
        String type = op != null ? op.type : operateKey;
        FormOperate source = new FormOperate(operateKey, type, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            print("cancel: " + operateKey);
            return null;
        }
        OperationResult result = runOperation(operateKey, type);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", 0L);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    clearIds(row);
                }
            }
        }
    }

    /** what the host does for an operation; keys it does not know do nothing */
    protected OperationResult runOperation(String key, String type) {
        if ("close".equals(type)) {
            close();
            return new OperationResult();
        }
        if ("deleteentry".equals(type) && meta != null && meta.operations.containsKey(key)) {
            // deletes the selected rows of the operation's entry ("entry: <key>" in the operation's metadata)
            String entry = String.valueOf(((Map<?, ?>) ((Map<?, ?>) meta.raw.get("operations")).get(key)).get("entry"));
            Control grid = control(entry);
            if (grid instanceof EntryGrid) {
                model.deleteEntryRows(entry, ((EntryGrid) grid).getSelectRows());
                ((EntryGrid) grid).selectRows();
            }
            return new OperationResult();
        }
        if ("copy".equals(type) && meta != null && ("bill".equals(meta.kind) || "base".equals(meta.kind))) {
            // a new form of the entity with a copy of the current data, without ids
            DynamicObject copy = Store.copy(model.getDataEntity(), false);
            clearIds(copy);
            BillShowParameter bp = "base".equals(meta.kind) ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
            bp.setFormId(formId);
            bp.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            FormView child = open(bp, this, copy);
            if (child != null) {
                Host.current = child;
            }
            return new OperationResult();
        }
        if (!STORE_OPS.contains(type) || meta == null || meta.entity == null || "form".equals(meta.kind)) {
            return new OperationResult();
        }
        DynamicObject obj = model.getDataEntity();
        OperationResult r = OperationServiceHelper.executeOperate(type, meta.entity, new DynamicObject[] {obj},
                OperateOption.create());
        report(r, type, meta.entity, new Object[] {obj.getPkValue()});
        if (r.isSuccess() && !"delete".equals(type)) {
            Object pk = r.getSuccessPkIds().isEmpty() ? obj.getPkValue() : r.getSuccessPkIds().get(0);
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, meta.entity);
            if (stored != null) {
                // the form keeps its values of fields without a column
                for (IDataEntityProperty p : stored.getDataEntityType().getProperties()) {
                    if (Store.noColumn(p)) {
                        stored.set(p.getName(), obj.get(p.getName()));
                    }
                }
                model.setDataEntity(stored);
            }
        }
        return r;
    }

    /** prints the saved or deleted records of an operation, or its errors */
    public static void report(OperationResult r, String type, String entity, Object[] pks) {
        if (!r.isSuccess()) {
            if (r.getAllErrorOrValidateInfo().isEmpty()) {
                Host.print("error: " + r.getMessage());
            }
            for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                Host.print("error: " + info.getMessage());
            }
            return;
        }
        List<Object> ids = r.getSuccessPkIds().isEmpty() ? List.of(pks) : r.getSuccessPkIds();
        for (Object pk : ids) {
            Host.print(("delete".equals(type) ? "deleted: " : "save".equals(type) ? "saved: " : type + ": ") + entity + " " + pk);
        }
    }

    /** a toolbar item: beforeItemClick (may cancel), itemClick, then its operation if it has one */
    public void itemClick(String itemKey, String toolbarKey) {
        String opKey = operationOf(itemKey);
        List<ItemClickListener> listeners = itemListeners(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbarKey == null ? this : control(toolbarKey), itemKey, opKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            print("cancel: " + itemKey);
            return;
        }
        ItemClickEvent e = new ItemClickEvent(before.getSource(), itemKey, opKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(e);
        }
        if (opKey != null) {
            invokeOperation(opKey);
        }
    }

    protected List<ItemClickListener> itemListeners(String toolbarKey) {
        List<ItemClickListener> list = new ArrayList<>();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof Toolbar && (toolbarKey == null || toolbarKey.equals(c.getKey()))) {
                for (ItemClickListener l : ((Toolbar) c).getItemClickListeners()) {
                    if (!list.contains(l)) {
                        list.add(l);
                    }
                }
            }
        }
        return list;
    }

    /** a click on a button or field: its click listeners, then its operation if it has one */
    public void click(String key) {
        Control c = control(key);
        if (c == null) {
            print("error: no control " + key);
            return;
        }
        c.click();
        String opKey = operationOf(key);
        if (opKey != null) {
            invokeOperation(opKey);
        }
    }

    /** F7 on a basedata field: BeforeF7Select, then prints the list it would open with its filters */
    public void f7(String field, int row) {
        Control c = control(field);
        IDataEntityProperty prop = model.getProperty(field);
        String base = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
        if (base == null) {
            print("error: " + field + " is no basedata field");
            return;
        }
        int r = row >= 0 ? row : model.getEntryCurrentRowIndex(model.entryOf(field));
        ListShowParameter lsp = ShowFormHelper.createShowListForm(base, prop instanceof MulBasedataProp);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, r, lsp);
        if (c instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            print("cancel: f7 " + field);
            return;
        }
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().all());
        filters.addAll(e.getCustomQFilters());
        print("f7: " + field + " list=" + base + " filter=" + filters + " params=" + JSON.toJSONString(lsp.getCustomParams()));
    }

    /** the F7 choice: sets the value and fires AfterF7Select */
    public void pick(String field, Object[] pks, int row) {
        IDataEntityProperty prop = model.getProperty(field);
        String entry = model.entryOf(field);
        int r = row >= 0 ? row : model.getEntryCurrentRowIndex(entry);
        Object value = prop instanceof MulBasedataProp ? pks : pks.length == 0 ? null : pks[0];
        if (entry == null) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, r);
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        String base = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
        for (Object pk : pks) {
            DynamicObject o = base == null ? null : BusinessDataServiceHelper.loadSingle(pk, base);
            rows.add(new ListSelectedRow(pk, o != null && o.containsProperty("number") ? o.getString("number") : null));
        }
        Control c = control(field);
        if (c instanceof BasedataEdit) {
            AfterF7SelectEvent e = new AfterF7SelectEvent(c, rows);
            for (AfterF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getAfterF7SelectListeners())) {
                l.afterF7Select(e);
            }
        }
    }

    /** a hyperlink click on a field (forms ignore it; lists override) */
    public void link(String field, int row) {
        print("error: " + formId + " has no hyperlink " + field);
    }

    /** the current values, one line per field, entries as rows */
    public void show() {
        print("model: " + formId + " " + describe(model.getDataEntity()));
        controls.forEach((key, c) -> {
            if (c instanceof TreeView) {
                print("tree: " + key + " " + ((TreeView) c).describe());
            }
        });
    }

    /** the caption set on a control at run time (tab pages), or null */
    public Object getCaption(String key) {
        return captions.get(key);
    }

    // ------------------------------------------------------------------ model

    /** the model of a form view */
    static class Model extends AbstractFormDataModel {
        Model(MainEntityType type) {
            super(type);
        }
    }

    /** hands model events to the plug-ins */
    private class ModelEvents implements AbstractFormDataModel.Listener {
        @Override
        public void beforePropertyChanged(PropertyChangedArgs e) {
            each(p -> p.beforePropertyChanged(e));
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            each(p -> p.propertyChanged(e));
        }

        @Override
        public void afterAddRow(AfterAddRowEventArgs e) {
            each(p -> p.afterAddRow(e));
        }

        @Override
        public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
            each(p -> p.beforeDeleteRow(e));
        }

        @Override
        public void afterDeleteRow(AfterDeleteRowEventArgs e) {
            each(p -> p.afterDeleteRow(e));
        }
    }

    /** a transient type of simple fields (the own fields of a list form) */
    protected static MainEntityType transientType(String name, Map<String, String> fields) {
        MainEntityType t = new MainEntityType(name);
        fields.forEach((f, spec) -> {
            String[] parts = spec.trim().split("\\s+");
            if ("basedata".equals(parts[0])) {
                t.registerProperty(new BasedataProp(f, parts.length > 1 ? parts[1] : null));
            } else if (!"mulbasedata".equals(parts[0])) {
                t.registerProperty(new FieldProp(f, parts[0]));
            }
        });
        return t;
    }

    /** the values of a record as text: fields, basedata as id, entries as lists of rows */
    public static String describe(DynamicObject o) {
        if (o == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        DynamicObjectType t = o.getDataEntityType();
        for (IDataEntityProperty p : t.getProperties()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(p.getName()).append('=');
            Object v = o.get(p.getName());
            if (p instanceof BasedataProp) {
                sb.append(v == null ? "null" : ((DynamicObject) v).getPkValue());
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    ids.add(row.get("fbasedataid_id"));
                }
                sb.append(ids);
            } else if (p instanceof EntryProp) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    rows.add(describe(row));
                }
                sb.append(rows);
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}

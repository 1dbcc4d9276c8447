/*
 * Handles the toolbar operations and the code-hyperlink click on the connector list, which shows
 * eafc_im_system records. beforeDoOperation cancels each recognised operation and passes it to a
 * private handler. Each handler reads the current selection, loads the records, and then saves
 * them, deletes them or opens a modal form. Delete and copy also act on the ds, content and fs
 * entities, which point at their system through the group field, and each of these runs inside a
 * new transaction. Copy saves the cloned system first to get its new key, then clones every
 * related record and rebuilds its entry rows with fresh ids and remapped parent pointers.
 */
package kd.eafc.syset.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.syset.formplugin.validator.OnlineValidator;
import kd.eafc.syset.formplugin.validator.OnlineValidators;

/**
 * 连接器管理 - 列表插件
 *
 * 工具栏按钮处理逻辑：
 * new_add  新增：跳转到配置连接器表单
 * close    关闭：关闭当前标签页
 * delete   删除：级联删除eafc_im_ds / eafc_im_fs / eafc_im_content，同时删除系统（需先下线）
 * online   上线：修改enable字段为1
 * offline  下线：修改enable字段为0
 * copy     复制：复制连接器及其关联数据
 * export   导出：弹出导出表单
 * import   导入：弹出导入表单
 */
public class ConnectorManageListPlugin extends AbstractListPlugin {

    /**
     * Shared logger; only the delete and copy failure paths write to it, and they also show the
     * exception message to the user.
     */
    private static final Log log = LogFactory.getLog(ConnectorManageListPlugin.class);

    // ============ 操作 Key ============
    private static final String OP_COPY = "copy";
    /**
     * Operation keys compared in beforeDoOperation; an operation whose key is not among these is
     * left to the platform's default processing.
     */
    private static final String OP_NEW_ADD = "new_add";
    private static final String OP_CLOSE = "close";
    private static final String OP_DELETE = "delete";
    private static final String OP_ONLINE = "online";
    private static final String OP_OFFLINE = "offline";
    private static final String OP_EXPORT = "export";
    private static final String OP_IMPORT = "import";

    // ============ 字段 ============
    private static final String FIELD_ENABLE = "enable";
    /**
     * enable values are compared as strings: only exactly "1" counts as online, so "0" and the
     * configuring value "2" both count as not online.
     */
    private static final String ENABLE_ON = "1";
    private static final String ENABLE_OFF = "0";

    // ============ 关联实体 ============
    /** 当前列表实体（连接器管理 eafc_im_system） */
    private static final String TARGET_ENTITY = "eafc_im_system";
    /** 连接器系统编码字段（点击跳转到配置表单） */
    private static final String FIELD_SYSTEM_NUMBER = "system_number";
    /** 连接器配置表单 */
    private static final String FORM_EDIT_CONNECTOR = "eafc_edit_connector";
    /** 连接器导出表单 */
    private static final String FORM_CONNECTOR_EXPORT = "eafc_connector_export";
    /** 连接器导入表单 */
    private static final String FORM_CONNECTOR_IMPORT = "eafc_connector_import";
    /** 传递给表单的主键参数名 */
    private static final String CUSTOM_PARAM_ID = "id";
    /** 关闭动作标识 */
    private static final String CLOSE_ACTION_REFRESH = "refresh_after_edit";

    // ============ 列表缺省控件 ============
    /** 列表控件 Key */
    private static final String LIST_CONTROL_KEY = "billlistap";

    // ============ 确认对话框 CallBack ID ============
    private static final String CONFIRM_DELETE = "confirm_delete";

    // ===== 关联实体名称（级联删除用） =====
    private static final String DS_ENTITY      = "eafc_im_ds";
    private static final String CONTENT_ENTITY = "eafc_im_content";
    private static final String FS_ENTITY      = "eafc_im_fs";

    // ===== 关联实体字段别名 =====
    private static final String FIELD_NUMBER   = "number";
    /**
     * Field on ds, content and fs records that holds the owning system's id; both the cascade
     * delete and the copy filter on it.
     */
    private static final String FIELD_GROUP    = "group";
    /**
     * Suffix added by generateUniqueNumber, for example "SYS01" becomes "SYS01_copy", or
     * "SYS01_copy_copy" if that is taken.
     */
    private static final String COPY_SUFFIX    = "_copy";

    // ============ 复制相关字段别名 ============
    private static final String ENTRY_PK = "id";
    /** 树形分录父ID字段 */
    private static final String ENTRY_STD_PID = "pid";
    /**
     * Entry sequence field rewritten to 1..n when rows are copied; rows without this field are
     * passed over silently by trySetEntry.
     */
    private static final String FIELD_SEQ = "seq";
    /** 连接器启用状态：配置中（复制后默认） */
    private static final String ENABLE_CONFIGURING = "2";

    /** eafc_im_ds 分录的父ID字段映射（entryKey -> parentField） */
    private static final Map<String, String> DS_ENTRY_PARENT_MAP;
    /** 内容分录（eafc_im_content）的父ID字段映射 */
    private static final Map<String, String> CONTENT_ENTRY_PARENT_MAP;

    static {
        // Insertion-ordered maps wrapped as unmodifiable so the shared static constants cannot be
        // altered; rebuildEntries uses the standard pid field for any entry key not found here.
        Map<String, String> dsMap = new LinkedHashMap<>(4);
        dsMap.put("eafc_entryentity_in", "req_parententryid");
        dsMap.put("eafc_entryentity_out", "resp_parententryid");
        DS_ENTRY_PARENT_MAP = Collections.unmodifiableMap(dsMap);
        Map<String, String> contentMap = new LinkedHashMap<>(2);
        // content records have one tree entry whose rows point at their parent row through
        // parententryid; fs uses an empty map and so always uses pid.
        contentMap.put("eafc_entryentity", "parententryid");
        CONTENT_ENTRY_PARENT_MAP = Collections.unmodifiableMap(contentMap);
    }

    // ----------------------------------------------------------------
    // 工具栏按钮点击事件
    // ----------------------------------------------------------------

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Base behaviour runs first. After that, only a FormOperate source is handled, because the
        // operate key is read from it.
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();

        // Every matched branch cancels the platform operation before calling its own handler, so
        // the standard processing never runs for these keys.
        if (OP_NEW_ADD.equals(operateKey)) {
            // 新增：跳转到配置连接器表单（不含主键，新建模式）
            args.setCancel(true);
            openEditConnectorForm(null);

        } else if (OP_CLOSE.equals(operateKey)) {
            // 关闭：关闭整个宿主标签页（而非仅内层）
            args.setCancel(true);
            closeHostTabView();

        } else if (OP_DELETE.equals(operateKey)) {
            args.setCancel(true);
            handleDelete();

        } else if (OP_ONLINE.equals(operateKey)) {
            // 上线：严格校验后再允许 enable=1
            args.setCancel(true);
            handleOnline();

        } else if (OP_OFFLINE.equals(operateKey)) {
            // 下线：改enable=0
            args.setCancel(true);
            // Offline uses the generic enable change with no validation, while online goes through
            // the validator chain in handleOnline.
            handleEnableChange(ENABLE_OFF);

        } else if (OP_COPY.equals(operateKey)) {
            // 复制：复制连接器（系统 + ds + content + fs，enable=2，number追加"_copy"），复制后打开编辑页
            args.setCancel(true);
            handleCopy();

        } else if (OP_EXPORT.equals(operateKey)) {
            // 导出：弹出导出表单（单条记录）
            args.setCancel(true);
            handleExport();

        } else if (OP_IMPORT.equals(operateKey)) {
            // 导入：弹出导入表单
            args.setCancel(true);
            handleImport();
        }
    }

    /**
     * 上线按钮处理：仅允许已选中且当前 enable 不为"1"的行；
     * 批量操作逐条严格校验，任一条不满足则整体不上线、列出不满足项。
     */
    private void handleOnline() {
        // The selection is checked twice, as a collection and as its primary-key array, so an
        // empty key array also gets the tip instead of reaching the IN filter.
        ListSelectedRowCollection sel = getSelectedRows();
        if (sel == null || sel.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要操作的记录。", "ConnectorManageListPlugin_3", "eafc-syset", new Object[0]));
            return;
        }
        Object[] ids = sel.getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要操作的记录。", "ConnectorManageListPlugin_3", "eafc-syset", new Object[0]));
            return;
        }
        // Loaded with the field list from OnlineValidators.LOAD_FIELDS; these same objects are
        // passed to each validator and then saved.
        DynamicObject[] systems = BusinessDataServiceHelper.load(
                TARGET_ENTITY,
                OnlineValidators.LOAD_FIELDS,
                new QFilter[]{new QFilter("id", "in", ids)});
        if (systems == null || systems.length == 0) {
            return;
        }

        // Records already at "1" are dropped, so if a selection mixes online and offline
        // connectors, only the offline ones are validated and saved.
        List<DynamicObject> toProcess = new ArrayList<>();
        for (DynamicObject s : systems) {
            if (!ENABLE_ON.equals(s.getString(FIELD_ENABLE))) {
                toProcess.add(s);
            }
        }
        if (toProcess.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选记录已全部处于上线状态。", "ConnectorManageListPlugin_6", "eafc-syset", new Object[0]));
            return;
        }

        // Every record runs through every validator in the chain, and one failure does not stop
        // the rest, so the tip lists all problems; for number SYS01 a line reads "[SYS01]
        // message".
        List<String> errors = new ArrayList<>();
        for (DynamicObject s : toProcess) {
            String rowKey = s.getString("number");
            for (OnlineValidator v : OnlineValidators.CHAIN) {
                String err = v.validate(s);
                if (err != null && !err.isEmpty()) {
                    errors.add(String.format("[%s] %s", rowKey, err));
                }
            }
        }

        // All or nothing: one error on any record cancels the save for the whole batch and nothing
        // is changed.
        if (!errors.isEmpty()) {
            getView().showTipNotification(String.join("\n", errors));
            return;
        }

        // Online also sets status to "C"; the offline path in handleEnableChange leaves status as
        // it is.
        for (DynamicObject s : toProcess) {
            s.set(FIELD_ENABLE, ENABLE_ON);
            s.set("status", "C");
        }
        // One save call covers all records that passed; the list is refreshed afterwards so the
        // new enable values show.
        SaveServiceHelper.save(toProcess.toArray(new DynamicObject[0]));
        getView().showSuccessNotification(ResManager.loadKDString("上线成功。", "ConnectorManageListPlugin_4", "eafc-syset", new Object[0]));
        refreshList();
    }

    /**
     * 批量修改enable字段（仅上线/下线动作使用）。
     * 选中的记录按 targetValue 过滤：已处于目标状态的跳过，仅处理不同状态的。
     */
    private void handleEnableChange(String targetValue) {
        // Only the offline branch calls this method; the "1" tips below are used only when
        // targetValue is "1".
        ListSelectedRowCollection sel = getSelectedRows();
        if (sel == null || sel.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要操作的记录。", "ConnectorManageListPlugin_3", "eafc-syset", new Object[0]));
            return;
        }

        Object[] ids = sel.getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要操作的记录。", "ConnectorManageListPlugin_3", "eafc-syset", new Object[0]));
            return;
        }

        // Only id and enable are loaded, which is all the comparison and update below need.
        DynamicObject[] systems = BusinessDataServiceHelper.load(
                TARGET_ENTITY,
                "id,enable",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (systems == null || systems.length == 0) {
            return;
        }

        List<DynamicObject> toProcess = new ArrayList<>();
        for (DynamicObject s : systems) {
            // Plain string comparison: with targetValue "0", rows at "1" and rows at "2" are both
            // switched to "0", and rows already at "0" are skipped.
            if (!targetValue.equals(s.getString(FIELD_ENABLE))) {
                toProcess.add(s);
            }
        }

        if (toProcess.isEmpty()) {
            // When every selected row already has the target value, the tip depends on the
            // direction and nothing is saved.
            String alreadyTip = ENABLE_ON.equals(targetValue)
                    ? ResManager.loadKDString("所选记录已全部处于上线状态。", "ConnectorManageListPlugin_6", "eafc-syset", new Object[0])
                    : ResManager.loadKDString("所选记录已全部处于下线状态。", "ConnectorManageListPlugin_7", "eafc-syset", new Object[0]);
            getView().showTipNotification(alreadyTip);
            return;
        }

        for (DynamicObject s : toProcess) {
            s.set(FIELD_ENABLE, targetValue);
        }
        SaveServiceHelper.save(toProcess.toArray(new DynamicObject[0]));

        String tipText = ENABLE_ON.equals(targetValue) ? ResManager.loadKDString("上线成功。", "ConnectorManageListPlugin_4", "eafc-syset", new Object[0]) : ResManager.loadKDString("下线成功。", "ConnectorManageListPlugin_5", "eafc-syset", new Object[0]);
        getView().showSuccessNotification(tipText);
        refreshList();
    }

    /**
     * 删除按钮处理：校验上线状态后弹出确认对话框
     */
    private void handleDelete() {
        // The delete check and the confirmation work on the rows selected at click time.
        ListSelectedRowCollection sel = getSelectedRows();
        if (sel == null || sel.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要删除的记录。", "ConnectorManageListPlugin_0", "eafc-syset", new Object[0]));
            return;
        }

        Object[] ids = sel.getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要删除的记录。", "ConnectorManageListPlugin_0", "eafc-syset", new Object[0]));
            return;
        }

        // 校验：处于上线状态(enable=1)的连接器不可删除
        DynamicObject[] systems = BusinessDataServiceHelper.load(
                TARGET_ENTITY,
                "id,number,enable",
                new QFilter[]{new QFilter("id", "in", ids)});
        // A null load result skips the online check and goes straight to the confirmation. Any
        // record at enable "1" blocks the whole delete, and the numbers of all such records are
        // joined into one tip.
        if (systems != null) {
            List<String> onlineNumbers = new ArrayList<>();
            for (DynamicObject s : systems) {
                if (ENABLE_ON.equals(s.getString(FIELD_ENABLE))) {
                    onlineNumbers.add(s.getString("number"));
                }
            }
            if (!onlineNumbers.isEmpty()) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("连接器【%s】处于上线状态，请先下线后再删除。", "ConnectorManageListPlugin_14", "eafc-syset", new Object[0]), String.join("、", onlineNumbers)));
                return;
            }
        }

        // 弹出确认对话框
        getView().showConfirm(
                ResManager.loadKDString("确认删除所选连接器？删除后不可恢复。", "ConnectorManageListPlugin_13", "eafc-syset", new Object[0]),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CONFIRM_DELETE, this));
    }

    // ----------------------------------------------------------------
    // 删除确认回调
    // ----------------------------------------------------------------

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The callback id set in handleDelete is matched so other confirm dialogs on this list are
        // ignored; only an explicit Yes goes on to the delete.
        super.confirmCallBack(evt);
        if (!CONFIRM_DELETE.equals(evt.getCallBackId())) {
            return;
        }
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }
        doDelete();
    }

    /**
     * 执行删除逻辑：
     *   1. 删除所选主实体记录关联的 ds / content / fs 数据
     *   2. 最后删除主记录
     */
    private void doDelete() {
        // The selection is read again when the user confirms; no ids are carried over from
        // handleDelete.
        ListSelectedRowCollection sel = getSelectedRows();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        Object[] ids = sel.getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            return;
        }

        // A new transaction wraps the child deletes and the main delete. Any exception marks it
        // for rollback, logs and reports the message, and returns before the success tip.
        TXHandle tx = TX.requiresNew();
        try {
            // ---- 第一步：级联删除关联实体数据（在同一事务中执行） ----
            deleteRelatedEntities(ids);

            // ---- 第二步：删除主实体记录 ----
            DeleteServiceHelper.delete(
                    TARGET_ENTITY,
                    new QFilter[]{new QFilter("id", "in", ids)});
        } catch (Exception e) {
            tx.markRollback();
            log.error("删除连接器失败", e);
            getView().showErrorNotification(
                    ResManager.loadKDString("删除失败：", "ConnectorManageListPlugin_15", "eafc-syset", new Object[0]) + e.getMessage());
            return;
        } finally {
            // close runs on both the success path and the failure path, after the rollback mark
            // has been set if the delete failed.
            tx.close();
        }

        // Reached only when no exception was thrown; the list is reloaded so the deleted rows
        // disappear.
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ConnectorManageListPlugin_1", "eafc-syset", new Object[0]));
        refreshList();
    }

    /**
     * 级联删除 ds / content / fs 关联实体中的数据
     *
     * <p>每个从表以 "group" 字段关联 eafc_im_system.id，故使用
     * {@code group in (mainIds)} 一次性过滤。
     */
    private void deleteRelatedEntities(Object[] mainPkIds) {
        // One group filter is reused for all three deletes. doDelete calls this before deleting
        // the main records, so the children are removed while their systems still exist.
        QFilter groupFilter = new QFilter(FIELD_GROUP, "in", mainPkIds);

        // ds
        DeleteServiceHelper.delete(DS_ENTITY, new QFilter[]{groupFilter});

        // content
        DeleteServiceHelper.delete(CONTENT_ENTITY, new QFilter[]{groupFilter});

        // fs
        DeleteServiceHelper.delete(FS_ENTITY, new QFilter[]{groupFilter});
    }

    // ----------------------------------------------------------------
    // 超链接点击事件（系统编码 -> 跳转到连接器配置表单）
    // ----------------------------------------------------------------

    /**
     * 点击系统编码超链接时，将当前行的主键作为参数，以"模式对话框"打开
     * 连接器配置表单({@value #FORM_EDIT_CONNECTOR})（编辑模式）。
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only clicks on the system_number column are handled; any other hyperlink keeps its
        // default behaviour.
        super.billListHyperLinkClick(args);
        if (!FIELD_SYSTEM_NUMBER.equals(args.getFieldName())) {
            return;
        }
        // 取当前焦点行的主键
        Object pkId = getFocusRowPkId();
        // If the focus row has no key, the click is not cancelled and only an error tip is shown.
        if (pkId == null) {
            getView().showErrorNotification(ResManager.loadKDString("所选记录主键为空。", "ConnectorManageListPlugin_2", "eafc-syset", new Object[0]));
            return;
        }
        // The default hyperlink action is cancelled and the edit form opens with the row's key, in
        // edit mode.
        args.setCancel(true);
        openEditConnectorForm(pkId);
    }

    /**
     * 关闭宿主标签页：向上回溯到顶层视图并执行关闭 + 通知宿主。
     */
    private void closeHostTabView() {
        // Follows getParentView until it returns null, so current ends as the outermost view; with
        // the list nested two levels deep the loop runs twice.
        IFormView current = getView();
        IFormView parent = current.getParentView();
        while (parent != null) {
            current = parent;
            parent = current.getParentView();
        }
        // The outermost view is closed, and its pending actions are then sent to the client
        // through this plugin's view.
        current.close();
        getView().sendFormAction(current);
    }

    /**
     * 以"模式对话框"方式打开 连接器配置表单。
     *
     * @param pkId 主键ID；为 null 表示新建模式（不带 id 参数），否则为编辑/查看模式
     */
    private void openEditConnectorForm(Object pkId) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(FORM_EDIT_CONNECTOR);
        // 模式对话框(Modal)：弹窗覆盖在原列表之上
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭回调：弹窗关闭后自动刷新列表
        showParam.setCloseCallBack(new CloseCallBack(this, CLOSE_ACTION_REFRESH));
        // 传入主键参数：编辑表单据此走"编辑/查看"模式，否则走"新建"模式
        if (pkId != null) {
            showParam.setCustomParam(CUSTOM_PARAM_ID, pkId);
        }
        // The close callback registered above makes closedCallBack reload the list when the dialog
        // closes, both after new_add and after editing.
        getView().showForm(showParam);
    }

    /**
     * 子表单关闭回调：刷新列表并清空选择。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the refresh_after_edit action reloads the list and clears its selection. The edit
        // form and the import form both register that action.
        super.closedCallBack(evt);
        if (!CLOSE_ACTION_REFRESH.equals(evt.getActionId())) {
            return;
        }
        refreshList();
    }

    // ----------------------------------------------------------------
    // 导出操作（单条记录）
    // ----------------------------------------------------------------

    /**
     * 导出按钮处理：获取选中行，校验仅一条后弹出导出表单（模式对话框）。
     */
    private void handleExport() {
        ListSelectedRowCollection sel = getSelectedRows();
        if (sel == null || sel.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要导出的记录。", "ConnectorManageListPlugin_16", "eafc-syset", new Object[0]));
            return;
        }
        Object[] ids = sel.getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要导出的记录。", "ConnectorManageListPlugin_16", "eafc-syset", new Object[0]));
            return;
        }
        // Export accepts exactly one key, and that single id is passed to the export form as the
        // id custom parameter.
        if (ids.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("导出操作仅支持单条记录，请只选择一条。", "ConnectorManageListPlugin_17", "eafc-syset", new Object[0]));
            return;
        }
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(FORM_CONNECTOR_EXPORT);
        // No close callback is registered here, so closing the export form does not reload the
        // list.
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam(CUSTOM_PARAM_ID, ids[0]);
        getView().showForm(showParam);
    }

    // ----------------------------------------------------------------
    // 导入操作
    // ----------------------------------------------------------------

    /**
     * 导入按钮处理：以模式对话框弹出 连接器导入表单。
     */
    private void handleImport() {
        // Opened with no custom parameters; the refresh callback reloads the list when the import
        // form closes.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(FORM_CONNECTOR_IMPORT);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(new CloseCallBack(this, CLOSE_ACTION_REFRESH));
        getView().showForm(showParam);
    }

    // ----------------------------------------------------------------
    // 复制操作
    // ----------------------------------------------------------------

    /**
     * 复制按钮处理：
     *   1. 校验仅单条选中；
     *   2. 调用 {@link #doCopyConnector(Object)} 完整复制（系统 + ds + content + fs），
     *      其中 number 自动追加 {@link #COPY_SUFFIX}，enable 重置为 {@link #ENABLE_CONFIGURING}(配置中)；
     *   3. 复制成功后刷新列表并弹出提示；
     *   4. 复制完成后以模式对话框弹出 连接器配置表单（编辑模式，传入新系统主键）。
     */
    private void handleCopy() {
        ListSelectedRowCollection sel = getSelectedRows();
        if (sel == null || sel.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要复制的记录。", "ConnectorManageListPlugin_8", "eafc-syset", new Object[0]));
            return;
        }
        Object[] ids = sel.getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要复制的记录。", "ConnectorManageListPlugin_8", "eafc-syset", new Object[0]));
            return;
        }
        // Copy accepts exactly one key; with two or more selected rows it only shows a tip.
        if (ids.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("复制操作仅支持单条记录，请只选择一条。", "ConnectorManageListPlugin_9", "eafc-syset", new Object[0]));
            return;
        }
        Object srcPk = ids[0];

        Object newMainPk;
        // The whole copy, main record plus every related record, runs in one new transaction. On
        // any exception it is marked for rollback and the handler returns before refreshing.
        TXHandle tx = TX.requiresNew();
        try {
            newMainPk = doCopyConnector(srcPk);
        } catch (Exception e) {
            tx.markRollback();
            log.error("复制连接器失败，srcPk=" + srcPk, e);
            getView().showErrorNotification(
                    ResManager.loadKDString("复制失败：", "ConnectorManageListPlugin_10", "eafc-syset", new Object[0]) + e.getMessage());
            return;
        } finally {
            tx.close();
        }

        // A null key means the source record could not be loaded, so nothing was copied; this is
        // checked after the transaction has closed.
        if (newMainPk == null) {
            getView().showErrorNotification(ResManager.loadKDString("原记录不存在或已删除。", "ConnectorManageListPlugin_11", "eafc-syset", new Object[0]));
            return;
        }

        // 刷新列表
        refreshList();
        // The list is refreshed before the edit form opens, and closing that form refreshes it
        // again through closedCallBack.
        getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ConnectorManageListPlugin_12", "eafc-syset", new Object[0]));

        // 复制完成后以模式对话框打开新系统的配置连接器表单（编辑模式），关闭后由 closedCallBack 刷新列表。
        openEditConnectorForm(newMainPk);
    }

    /**
     * 执行一次完整复制：
     *   <ul>
     *     <li>复制系统主记录：清空 id；number 追加 {@link #COPY_SUFFIX}；
     *         enable 重置为 {@link #ENABLE_CONFIGURING}（"2"配置中）；其余字段保留原值；</li>
     *     <li>复制 ds：number 追加后缀，分录按 {@link #DS_ENTRY_PARENT_MAP} 重建父子关系；</li>
     *     <li>复制 content：number 追加后缀，分录按 {@link #CONTENT_ENTRY_PARENT_MAP} 重建父子关系；</li>
     *     <li>复制 fs：分录按标准 {@code pid} 重建父子关系。</li>
     *   </ul>
     *
     * @return 新系统记录主键；若原记录不存在返回 {@code null}
     */
    private Object doCopyConnector(Object srcPk) {
        // Full load of the source system; a missing record makes the whole copy return null.
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcPk, TARGET_ENTITY);
        if (src == null) {
            return null;
        }

        // ---- 1. 复制系统主记录 ----
        DynamicObject newMain = cloneTopObject(src);
        // 主记录编号追加 _copy
        String newNumber = generateUniqueNumber(TARGET_ENTITY, src.getString(FIELD_NUMBER));
        // Uniqueness is checked against eafc_im_system, so copying SYS01 twice gives SYS01_copy
        // and then SYS01_copy_copy.
        newMain.set(FIELD_NUMBER, newNumber);
        // 启用状态置为 2 (配置中)
        try {
            // If setting enable throws, the exception is swallowed and the copy keeps the cloned
            // enable value.
            newMain.set(FIELD_ENABLE, ENABLE_CONFIGURING);
        } catch (Exception ignored) {
            // 主实体无 enable 字段时忽略，不阻断整个复制
        }
        // The main record must be saved before any child copy, because its new key, read on the
        // next line, becomes the group of every copied ds, content and fs record.
        SaveServiceHelper.save(new DynamicObject[]{newMain});
        Object newMainPk = newMain.getPkValue();

        // ---- 2. 复制 ds ----
        copyRelatedEntities(DS_ENTITY, srcPk, newMainPk, DS_ENTRY_PARENT_MAP, true);

        // ---- 3. 复制 content ----
        copyRelatedEntities(CONTENT_ENTITY, srcPk, newMainPk, CONTENT_ENTRY_PARENT_MAP, true);

        // ---- 4. 复制 fs ----
        copyRelatedEntities(FS_ENTITY, srcPk, newMainPk, Collections.emptyMap(), false);

        return newMainPk;
    }

    /**
     * 复制某关联实体的全部数据。
     *
     * @param entity        关联实体名
     * @param srcMainPk     源系统主记录主键
     * @param newMainPk     新系统主记录主键
     * @param customParentMap 额外的分录子-父字段映射（entryKey -> parentField）；
     *                        未命中的分录回退到标准 pid
     * @param renumberField 是否对 number 字段自动追加 {@link #COPY_SUFFIX}
     */
    private void copyRelatedEntities(String entity, Object srcMainPk, Object newMainPk,
                                     Map<String, String> customParentMap, boolean renumberField) {
        // First query loads only the ids of records whose group equals the source system. Each
        // record is then loaded in full, one at a time, so its entries and all fields are there
        // for cloning.
        DynamicObject[] src = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{new QFilter(FIELD_GROUP, "=", srcMainPk)});
        if (src == null || src.length == 0) {
            return;
        }

        // 收集所有候选实体对象（含源完整定义）
        List<DynamicObject> normalizedSrc = new ArrayList<>(src.length);
        for (DynamicObject s : src) {
            DynamicObject full = BusinessDataServiceHelper.loadSingle(s.getPkValue(), entity);
            // An id whose full load returns null is skipped; if none load, nothing is copied for
            // this entity.
            if (full != null) {
                normalizedSrc.add(full);
            }
        }
        if (normalizedSrc.isEmpty()) {
            return;
        }

        // 逐条复制：每条独立编码唯一性检查
        List<DynamicObject> copies = new ArrayList<>(normalizedSrc.size());
        for (DynamicObject srcObj : normalizedSrc) {
            // Each clone starts with id 0 and empty entries, then gets the new system key through
            // group_id.
            DynamicObject copy = cloneTopObject(srcObj);
            // 重映射主表 group -> 新系统主键
            copy.set("group_id", newMainPk);
            // 编号追加 _copy
            if (renumberField) {
                // A null or empty number keeps the cloned value. Otherwise a number unique within
                // this entity is generated, with one existence query per candidate.
                String srcNumber = srcObj.getString(FIELD_NUMBER);
                if (srcNumber != null && !srcNumber.isEmpty()) {
                    copy.set(FIELD_NUMBER, generateUniqueNumber(entity, srcNumber));
                }
            }
            // 复制分录/子表并按 customParentMap 重建父子关系
            rebuildEntries(srcObj, copy, customParentMap);
            // Entries are rebuilt before the copy is collected, so the batch save stores the copy
            // together with its new rows.
            copies.add(copy);
        }

        // 批量保存
        if (!copies.isEmpty()) {
            // All copies of one entity are saved in one call; fs copies keep their original number
            // because renumberField is false for fs.
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 克隆当前 DynamicObject 并清空其分录/子表内容，新对象 id 置 0。
     * 分录/子表由调用方在 {@link #rebuildEntries(DynamicObject, DynamicObject, Map)}
     * 中手动重映射。
     */
    private DynamicObject cloneTopObject(DynamicObject src) {
        // The clone carries the source's values and entries; the id is then reset to 0, so saving
        // inserts a new record instead of updating the source.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject copy = (DynamicObject) cloneUtils.clone(src);
        // 新主记录强制走新增流程（id=0）
        copy.set(ENTRY_PK, 0L);
        // 清空所有分录/子表集合，由 rebuildEntries 重新填充
        for (IDataEntityProperty prop : src.getDataEntityType().getProperties()) {
            // Only entry properties are emptied. copyRelatedEntities refills them through
            // rebuildEntries, but doCopyConnector does not call rebuildEntries for the system
            // record, so the copied system has no entry rows.
            if (prop instanceof EntryProp) {
                DynamicObjectCollection col = copy.getDynamicObjectCollection(prop.getName());
                if (col != null) {
                    col.clear();
                }
            }
        }
        return copy;
    }

    /**
     * 重建源主记录下所有分录/子表行到新主记录。
     *
     * <p>对每个分录 entryKey（命中 {@code customParentMap} 即为自定义子-父字段；
     * 未命中则回退到标准 {@code pid}）：
     *   <ol>
     *     <li>逐行新增并复制各字段值；</li>
     *     <li>为每一新行生成全新 id，记录旧行 id -> 新 id；</li>
     *     <li>按旧行 id 重映射父指针：旧 pid → 新 pid / 旧 parent → 新 parent；</li>
     *     <li>{@code seq} 字段按行序重排（1..n）。</li>
     *   </ol>
     */
    private void rebuildEntries(DynamicObject src, DynamicObject copy,
                                Map<String, String> customParentMap) {
        // Each entry property of the source is handled on its own; entries with no rows, or whose
        // target collection is null, are skipped.
        for (IDataEntityProperty prop : src.getDataEntityType().getProperties()) {
            if (!(prop instanceof EntryProp)) {
                continue;
            }
            String entryKey = prop.getName();
            DynamicObjectCollection srcRows = src.getDynamicObjectCollection(entryKey);
            DynamicObjectCollection copyRows = copy.getDynamicObjectCollection(entryKey);
            if (srcRows == null || srcRows.isEmpty() || copyRows == null) {
                continue;
            }
            // 清空：确保目标无残留内容
            copyRows.clear();

            // A null lookup means this entry uses the standard pid field instead of a custom
            // parent field.
            String customParentField = customParentMap.get(entryKey);

            // 三步走：① 逐行 addNew + 复制字段，记录旧行 id -> 新 id；
            // ② 按旧行 id 重映射父指针；③ 重排 seq。
            Map<Object, Long> oldPkToNewPk = new HashMap<>(srcRows.size() * 2);
            List<DynamicObject> newRows = new ArrayList<>(srcRows.size());
            for (DynamicObject srcRow : srcRows) {
                // Rows are added in source order, so newRows.get(i) matches srcRows.get(i) in the
                // second pass.
                DynamicObject newRow = copyRows.addNew();
                // 复制字段（ILocaleString 多语言文本需深拷贝，避免与源共享）
                for (IDataEntityProperty col : srcRow.getDataEntityType().getProperties()) {
                    String colName = col.getName();
                    try {
                        // Every property is copied, including the old id and parent value, which
                        // are overwritten below; any property whose set throws is skipped.
                        newRow.set(colName, cloneFieldValue(srcRow.get(colName)));
                    } catch (Exception ignored) {
                        // 个别属性不可写，忽略
                    }
                }
                // 显式生成全新 id（避免沿用源 id 与其他记录冲突）
                long newPk = DB.genGlobalLongId();
                // An old key is mapped only when it is present; a row with a null key can never be
                // resolved as a parent.
                Object oldPk = srcRow.getPkValue();
                if (oldPk != null) {
                    oldPkToNewPk.put(oldPk, newPk);
                }
                // The fresh global id replaces the copied source id; if the row has no id field
                // the set is ignored.
                trySetEntry(newRow, ENTRY_PK, newPk);
                newRows.add(newRow);
            }

            // 第二趟：按旧行 id 重映射父指针（pid / parent）
            for (int i = 0; i < srcRows.size(); i++) {
                DynamicObject srcRow = srcRows.get(i);
                DynamicObject newRow = newRows.get(i);
                // With a custom parent field the value is always written, and null or unknown
                // parents become 0. The pid branch writes only when the source pid is not null.
                if (customParentField != null) {
                    // 自定义父字段
                    Object oldParent = srcRow.get(customParentField);
                    long newParent = resolveNewParent(oldParent, oldPkToNewPk);
                    trySetEntry(newRow, customParentField, newParent);
                } else {
                    // 标准树形
                    Object oldPid = null;
                    try {
                        oldPid = srcRow.get(ENTRY_STD_PID);
                    } catch (Exception ignored) {
                        // 分录无 pid 字段
                    }
                    if (oldPid != null) {
                        long newPid = resolveNewParent(oldPid, oldPkToNewPk);
                        trySetEntry(newRow, ENTRY_STD_PID, newPid);
                    }
                }
                // 重排 seq：按新顺序赋 1..n
                trySetEntry(newRow, FIELD_SEQ, i + 1);
            }
        }
    }

    /** 克隆字段值：对 {@link ILocaleString} 做深拷贝，其余按引用共享 */
    private Object cloneFieldValue(Object value) {
        // Only locale strings get a new container, filled with every language key and its text;
        // every other value is returned as the same reference.
        if (value instanceof ILocaleString) {
            ILocaleString src = (ILocaleString) value;
            LocaleString copy = new LocaleString();
            for (Map.Entry<String, String> e : src.entrySet()) {
                copy.put(e.getKey(), e.getValue());
            }
            return copy;
        }
        return value;
    }

    /** 将旧父指针映射为新父指针；旧父为 null 或不在映射表中时返回 0（作为顶级节点） */
    private long resolveNewParent(Object oldParent, Map<Object, Long> oldPkToNewPk) {
        // Gives 0 for a null parent or for a parent outside this entry's rows, so such a row
        // becomes a top-level node.
        if (oldParent == null) {
            return 0L;
        }
        if (oldPkToNewPk.containsKey(oldParent)) {
            return oldPkToNewPk.get(oldParent);
        }
        return 0L;
    }

    /** 尝试给行设置字段值，字段不存在或不可写时忽略 */
    private void trySetEntry(DynamicObject row, String field, Object value) {
        try {
            // Any exception from set, such as for a field the row does not have, is swallowed, so
            // that value stays as it was copied.
            row.set(field, value);
        } catch (Exception ignored) {
            // 字段不存在或不可写
        }
    }

    /**
     * 生成唯一 number：在原编码后追加 {@link #COPY_SUFFIX}（{@code _copy}），
     * 若追加后仍与已有记录重复则继续追加 {@code _copy}（最多 100 次）。
     * 用于复制时确保 number 字段在原表中唯一。
     */
    private String generateUniqueNumber(String entity, String srcNumber) {
        // A null source number is treated as empty, which makes the first candidate just "_copy".
        String base = (srcNumber == null || srcNumber.isEmpty()) ? "" : srcNumber;
        String candidate = base + COPY_SUFFIX;
        // Up to 100 candidates are checked, each one suffix longer ("A_copy", "A_copy_copy", and
        // so on). If all are taken, the result is base plus "_copy" plus a global long id, without
        // a further check.
        for (int i = 0; i < 100; i++) {
            if (!QueryServiceHelper.exists(entity,
                    new QFilter[]{new QFilter(FIELD_NUMBER, "=", candidate)})) {
                return candidate;
            }
            candidate = candidate + COPY_SUFFIX;
        }
        // 兜底：追加全局唯一 ID
        return base + COPY_SUFFIX + DB.genGlobalLongId();
    }

    // ----------------------------------------------------------------
    // 辅助
    // ----------------------------------------------------------------

    /**
     * 刷新当前列表：优先取列表控件并调用其 refresh/clearSelection，
     * 取不到控件时回退到 invokeOperation("refresh")，最后 sendFormAction 让视图重绘。
     */
    private void refreshList() {
        IFormView view = getView();
        // The list control is looked up by key billlistap. If it exists, it is refreshed and its
        // selection cleared; otherwise the refresh operation is invoked on the view.
        BillList bl = view.getControl(LIST_CONTROL_KEY);
        if (bl != null) {
            bl.refresh();
            bl.clearSelection();
        } else {
            view.invokeOperation("refresh");
        }
        // Sends the pending view actions to the client in both cases, so the refresh takes effect.
        view.sendFormAction(view);
    }
}

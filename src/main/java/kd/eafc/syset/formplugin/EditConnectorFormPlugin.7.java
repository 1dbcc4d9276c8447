package kd.eafc.syset.formplugin;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EditConnectorFormPlugin extends AbstractFormPlugin
        implements TabSelectListener, BeforeF7SelectListener {

    private static final String[] CONTENT_CLEAR_FIELDS;

    private static final java.util.Map<String, String> LIST_DS_HEADER_FIELD_MAPPING;

    /**
     * 写入列表格式数据源 fpy_entryentity_header
     */
    private void writeHeaderEntryToListDs(DynamicObject ds) {
        // The target entry is cleared before copying, so an empty or missing form entry leaves the
        // data source with no header rows rather than its old ones.
        DynamicObjectCollection target = ds.getDynamicObjectCollection("fpy_entryentity_header");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("list_head_entryentity");
        if (formRows == null || formRows.isEmpty()) return;
        for (DynamicObject formRow : formRows) {
            DynamicObject dsRow = target.addNew();
            for (Map.Entry<String, String> entry : LIST_DS_HEADER_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                // Each field is copied on its own, so a field that fails to read or set is skipped
                // while the rest of the row is still written.
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception ignored) { }
            }
        }
    }

    // ========================================================================
    // 校验（必填）
    // ========================================================================

    /**
     * 保存归档页签 - 验证内容必填字段
     *   内容编码、内容名称、内容类型 不能为空
     */
    private boolean validateContentRequiredFields() {
        IDataModel model = getModel();
        if (safeString(model.getValue("content_code")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请填写内容编码。", "EditConnectorFormPlugin_30", "eafc-syset"));
            return false;
        }
        if (safeString(model.getValue("content_name")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请填写内容名称。", "EditConnectorFormPlugin_31", "eafc-syset"));
            return false;
        }
        // A content type counts as missing when it is null or a DynamicObject with no primary key;
        // any other non-null value passes.
        if (model.getValue("content_type") == null
                || (model.getValue("content_type") instanceof DynamicObject
                    && ((DynamicObject) model.getValue("content_type")).getPkValue() == null)) {
            getView().showTipNotification(ResManager.loadKDString("请选择内容类型。", "EditConnectorFormPlugin_32", "eafc-syset"));
            return false;
        }
        return true;
    }

    /**
     * 保存辅助接口-数据源 - 验证必填字段
     */
    private boolean validateAuxDsRequiredFields() {
        IDataModel model = getModel();
        if (safeString(model.getValue("datasource_number")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请填写数据源编号。", "EditConnectorFormPlugin_46", "eafc-syset"));
            return false;
        }
        if (safeString(model.getValue("datasource_name")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请填写数据源名称。", "EditConnectorFormPlugin_47", "eafc-syset"));
            return false;
        }
        Object dsTypeVal = model.getValue("datasource_type");
        if (dsTypeVal == null
                || (dsTypeVal instanceof DynamicObject && ((DynamicObject) dsTypeVal).getPkValue() == null)) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请选择数据源类型。", "EditConnectorFormPlugin_48", "eafc-syset"));
            return false;
        }
        if (safeString(model.getValue("interface_type")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请选择接口类型。", "EditConnectorFormPlugin_49", "eafc-syset"));
            return false;
        }
        if (safeString(model.getValue("request_address")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请填写请求地址。", "EditConnectorFormPlugin_65", "eafc-syset"));
            return false;
        }
        // 入参配置至少一条，且每行字段名、字段类型必填
        DynamicObjectCollection inEntryRows = model.getEntryEntity("request_treeentryentity");
        if (inEntryRows == null || inEntryRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：至少需要一条入参配置。", "EditConnectorFormPlugin_66", "eafc-syset"));
            return false;
        }
        for (DynamicObject row : inEntryRows) {
            if (safeString(row.get("request_field_name")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请填写入参字段名。", "EditConnectorFormPlugin_75", "eafc-syset"));
                return false;
            }
            if (safeString(row.get("request_field_type")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请填写入参字段类型。", "EditConnectorFormPlugin_76", "eafc-syset"));
                return false;
            }
        }
        String ifaceType = safeString(model.getValue("interface_type"));
        // Interface type "1" also needs a request method, and type "2" needs all four SOAP fields;
        // any other type needs only the common fields above.
        if ("1".equals(ifaceType) && safeString(model.getValue("request_method")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请选择请求方式。", "EditConnectorFormPlugin_50", "eafc-syset"));
            return false;
        }
        if ("2".equals(ifaceType)) {
            if (safeString(model.getValue("soap_protocol")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请选择SOAP协议。", "EditConnectorFormPlugin_51", "eafc-syset"));
                return false;
            }
            if (safeString(model.getValue("namespace")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请填写命名空间。", "EditConnectorFormPlugin_52", "eafc-syset"));
                return false;
            }
            if (safeString(model.getValue("method_name")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请填写方法名。", "EditConnectorFormPlugin_53", "eafc-syset"));
                return false;
            }
            if (safeString(model.getValue("soap_action")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-数据源：请填写SOAPAction。", "EditConnectorFormPlugin_54", "eafc-syset"));
                return false;
            }
        }
        return true;
    }

    /**
     * 保存辅助接口-文件服务器 - 验证必填字段
     */
    private boolean validateAuxFsRequiredFields() {
        IDataModel model = getModel();
        if (safeString(model.getValue("file_server_number")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-文件服务器：请填写服务器编号。", "EditConnectorFormPlugin_57", "eafc-syset"));
            return false;
        }
        if (safeString(model.getValue("file_server_name")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-文件服务器：请填写服务器名称。", "EditConnectorFormPlugin_58", "eafc-syset"));
            return false;
        }
        if (safeString(model.getValue("file_server_type")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("辅助接口-文件服务器：请选择服务器类型。", "EditConnectorFormPlugin_59", "eafc-syset"));
            return false;
        }
        // 根据类型校验连接信息
        String fsType = safeString(model.getValue("file_server_type"));
        // File server types "1", "2" and "5" need IP, port, user name and password, type "3" needs
        // at least one connection row, and other types need only number, name and type.
        if ("1".equals(fsType) || "2".equals(fsType) || "5".equals(fsType)) {
            if (safeString(model.getValue("connection_cfg_ip")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-文件服务器：请填写服务器IP。", "EditConnectorFormPlugin_60", "eafc-syset"));
                return false;
            }
            if (safeString(model.getValue("connection_cfg_port")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-文件服务器：请填写服务器端口。", "EditConnectorFormPlugin_61", "eafc-syset"));
                return false;
            }
            if (safeString(model.getValue("connection_cfg_login_user")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-文件服务器：请填写登录用户名。", "EditConnectorFormPlugin_62", "eafc-syset"));
                return false;
            }
            if (safeString(model.getValue("connection_cfg_password")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-文件服务器：请填写登录密码。", "EditConnectorFormPlugin_63", "eafc-syset"));
                return false;
            }
        }
        if ("3".equals(fsType)) {
            DynamicObjectCollection connRows = model.getEntryEntity("connection_entryentity");
            if (connRows == null || connRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("辅助接口-文件服务器：星瀚财务云至少需要一条连接配置。", "EditConnectorFormPlugin_64", "eafc-syset"));
                return false;
            }
        }
        return true;
    }

    /**
     * 保存当前归档内容页签的数据
     */
    private boolean saveContentData(Object mainPk) {
        String contentIdStr = this.getPageCache().get("__currentContentId");
        if (contentIdStr == null || contentIdStr.isEmpty()) {
            return true;
        }
        IDataModel model = getModel();

        // 保存前校验必填字段
        if (!validateContentRequiredFields()) {
            return false;
        }

        // An unsaved placeholder id creates a new record; any other id loads the existing record.
        final boolean isNewContent = isUnsavedContentId(contentIdStr);
        DynamicObject content;

        if (isNewContent) {
            content = BusinessDataServiceHelper.newDynamicObject("eafc_im_content");
            String connectorIdStr = this.getPageCache().get("__editingId");
            if (connectorIdStr != null && !connectorIdStr.isEmpty()) {
                try {
                    // The record is linked to the connector only when the editing id parses as a
                    // number; otherwise group_id is left unset.
                    trySetContent(content, "group_id", Long.parseLong(connectorIdStr));
                } catch (NumberFormatException e) {
                }
            }
        } else {
            long contentId;
            try {
                contentId = Long.parseLong(contentIdStr);
            } catch (NumberFormatException e) {
                return true;
            }
            content = BusinessDataServiceHelper.loadSingle(Long.valueOf(contentId), "eafc_im_content");
            if (content == null) {
                return true;
            }
        }

        trySetContent(content, "number", model.getValue("content_code"));
        trySetContent(content, "name", model.getValue("content_name"));
        trySetContent(content, "eafc_business_type_id", toId(model.getValue("content_type")));
        trySetContent(content, "eafc_desc", model.getValue("content_desc"));
        trySetContent(content, "fpy_push_status", model.getValue("enable_status_feedback"));
        trySetContent(content, "eafc_file_archivetype", model.getValue("main_file_archive_way"));
        trySetContent(content, "eafc_printtpl_new_id", toId(model.getValue("print_template")));
        trySetContent(content, "eafc_fs_id", toId(model.getValue("main_file_server")));
        trySetContent(content, "eafc_append_archivetype", model.getValue("attachment_archive_way"));
        trySetContent(content, "eafc_append_fs_id", toId(model.getValue("attachment_server")));
        trySetContent(content, "fpy_encryption", model.getValue("enable_encryption"));
        trySetContent(content, "enable", "1");
        trySetContent(content, "status", "C");

        this.setAuditFields(content, isNewContent);

        this.writeOutEntryToContent(content);

        // The save must come before getPkValue below, because a new record's real id is only used
        // for the tab key and cache after saving.
        SaveServiceHelper.save(new DynamicObject[]{content});

        if (isNewContent) {
            Object realId = content.getPkValue();
            Tab tab = (Tab) (Object) this.getControl("tabap1");
            if (tab != null) {
                String oldTabKey = "archive_dyn_tab_" + contentIdStr;
                String newTabKey = "archive_dyn_tab_" + realId;
                // The placeholder tab is hidden, not removed, and a new tab keyed by the real id
                // replaces it so the tab key matches the cached content id.
                this.getView().setVisible(false, new String[]{oldTabKey});

                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(newTabKey);
                Object nameVal = model.getValue("content_name");
                // Falls back to the record id when no content name is set.
                String displayName = nameVal != null ? nameVal.toString() : String.valueOf(realId);
                tabPageAp.setName(new LocaleString(displayName));
                List<Map<String, Object>> items = new ArrayList<>(1);
                items.add(tabPageAp.createControl());
                tab.addControls(items);
                tab.activeTab(newTabKey);
            }

            // The current pointer moves to the real id and the placeholder's cached form data is
            // dropped, so the next save loads this record instead of creating a second one.
            this.getPageCache().put("__currentContentId", String.valueOf(realId));
            this.getPageCache().remove("content_data_" + contentIdStr);
        }

        return true;
    }

    private void handleAddDataType() {
        String connectorIdStr = this.getPageCache().get("__editingId");
        // Content is grouped under the connector, so a connector that has no saved id cannot get
        // archive configurations.
        if (connectorIdStr == null || connectorIdStr.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存连接器后再新增归档配置。", "EditConnectorFormPlugin_23", "eafc-syset"));
            return;
        }

        // 新增前先暂存当前 Tab 的数据
        String currentContentId = this.getPageCache().get("__currentContentId");
        if (isUnsavedContentId(currentContentId)) {
            // 当前是未保存状态，先暂存数据再切换
            saveUnsavedContentTabData(currentContentId);
            // 校验：必填字段不能为空
            if (!validateContentRequiredFields()) {
                return;
            }
        }

        String unsavedId = nextUnsavedId();
        JSONObject defaultData = new JSONObject();
        // Every content field starts as null so the new tab does not show values left over from
        // the previous tab.
        for (String field : CONTENT_CLEAR_FIELDS) {
            defaultData.put(field, null);
        }
        // 归档与附件归档方式默认值为 1
        defaultData.put("main_file_archive_way", "1");
        // These two defaults are set after the null loop so they override it.
        defaultData.put("attachment_archive_way", "1");
        this.getPageCache().put("content_data_" + unsavedId, defaultData.toJSONString());

        Tab tab = (Tab) (Object) this.getControl("tabap1");
        if (tab != null) {
            String newTabKey = "archive_dyn_tab_" + unsavedId;
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(newTabKey);
            String placeholder = ResManager.loadKDString("新建", "EditConnectorFormPlugin_24", "eafc-syset");
            tabPageAp.setName(new LocaleString(placeholder));
            List<Map<String, Object>> items = new ArrayList<>(1);
            items.add(tabPageAp.createControl());
            tab.addControls(items);
            this.getView().setVisible(Boolean.TRUE, new String[]{"tabap2"});
            // The current content id changes to the new placeholder only when the tab control
            // exists.
            this.getPageCache().put("__currentContentId", unsavedId);
            tab.activeTab(newTabKey);
        }
    }

    /**
     * Nothing is deleted here; deletion runs in confirmCallBack once the user answers Yes.
     */
    private void handleDeleteDataType() {
        String contentIdStr = this.getPageCache().get("__currentContentId");
        if (contentIdStr == null || contentIdStr.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个归档配置页签后再删除。", "EditConnectorFormPlugin_20", "eafc-syset"));
            return;
        }
        this.getView().showConfirm(
                ResManager.loadKDString("确认删除当前归档配置？删除后不可恢复。", "EditConnectorFormPlugin_21", "eafc-syset"),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("confirm_delete_archive_content", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("confirm_delete_archive_content".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                doDeleteContent();
            }
        } else if (evt.getCallBackId() != null
                && evt.getCallBackId().startsWith("deleteAuxTab_")) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // The tab key follows the prefix, e.g. "deleteAuxTab_abc" gives "abc".
                String tabKey = evt.getCallBackId().substring("deleteAuxTab_".length());
                // The stored record is deleted before its tab is removed; answering No does
                // neither.
                deleteAuxDbRecord(tabKey);
                doRemoveAuxTab(tabKey);
            }
        }
    }

    private void doDeleteContent() {
        String contentIdStr = this.getPageCache().get("__currentContentId");
        if (contentIdStr == null || contentIdStr.isEmpty()) {
            return;
        }
        // An unsaved placeholder has no stored record, so only its tab and cached data are
        // dropped.
        if (isUnsavedContentId(contentIdStr)) {
            String deletedTabKey = "archive_dyn_tab_" + contentIdStr;
            this.getView().setVisible(false, new String[]{deletedTabKey});
            this.getPageCache().put("__currentContentId", "");
            this.getPageCache().remove("content_data_" + contentIdStr);
            activateRemainingContent();
            return;
        }
        long contentId;
        try {
            contentId = Long.parseLong(contentIdStr);
        } catch (NumberFormatException e) {
            // An id that is not a number leaves both the data and the view unchanged.
            return;
        }
        DeleteServiceHelper.delete("eafc_im_content",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(contentId))});
        String deletedTabKey = "archive_dyn_tab_" + contentIdStr;
        // The tab is hidden rather than removed, and an empty current id means no content is
        // selected, the same as a missing one.
        this.getView().setVisible(false, new String[]{deletedTabKey});
        this.getPageCache().put("__currentContentId", "");
        activateRemainingContent();
    }

}

package kd.eafc.syset.formplugin;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.helper.ConfigHelper;

public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener,
    BeforeF7SelectListener {

    /** 认证数据源必填字段 */
    private static final String[] AUTH_DS_REQUIRED_FIELDS = { "auth_datasource_number", "auth_datasource_name", "auth_interface_type",
        "auth_request_method" };

    /** 认证 WebService 必填字段 */
    private static final String[] AUTH_WS_REQUIRED_FIELDS = { "auth_soap_protocol", "auth_namespace", "auth_method_name", "auth_soap_action" };

    /** 文件服务器公用连接字段 */
    private static final String[] FS_CONN_REQUIRED_FIELDS = { "connection_cfg_ip", "connection_cfg_port", "connection_cfg_login_user",
        "connection_cfg_password" };

    private static final String[] OAUTH2_FIELDS = { "grant_type" };

    private static final String[] CUSTOM_TOKEN_FIELDS = { "cus_token_interface", "cus_token_request_method", "cus_token_second_auth" };

    /**
     * All three are shown or hidden together, but only token_second_interface is ever made
     * mandatory.
     */
    private static final String[] SECOND_AUTH_FIELDS = { "token_second_interface", "advconap8", "advconap131" };

    /**
     * Keys are fields of the eafc_im_system record and values are form fields; loadFromTarget
     * copies each key's value into its mapped form field.
     */
    private static final Map<String, String> FIELD_MAPPING;
    private static final String[] SIGNATURE_REQUIRED_FIELDS;
    /**
     * Keys are fields of the data source input rows and values are fields of in_treeentryentity.
     */
    private static final Map<String, String> LIST_DS_ENTRY_IN_FIELD_MAPPING;
    /**
     * Keys are form field names and values are entity field paths, the reverse of FIELD_MAPPING.
     * Keep the direction in mind when adding entries.
     */
    private static final Map<String, String> AUX_DS_FIELD_MAPPING;
    private static final Map<String, String> DS_HEADER_FIELD_MAPPING;
    private static final Map<String, String> DS_IN_FIELD_MAPPING;
    private static final Map<String, String> DS_OUT_FIELD_MAPPING;

    private void handleAuxDsTypePreset(PropertyChangedArgs e) {
        String currentTab = (String) getPageCache().get("__auxCurrentTab");
        if (currentTab == null || !currentTab.startsWith("aux_ds_")) {
            return;
        }
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read.
        Object newVal = changeData[0].getNewValue();
        if (newVal == null) {
            return;
        }
        // The new value may arrive either as a loaded object or as a bare primary key; both are
        // reduced to the key before loading.
        Object pkValue = (newVal instanceof DynamicObject) ? ((DynamicObject)newVal).getPkValue() : newVal;
        DynamicObject dstype = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_im_dstype");
        if (dstype == null) {
            return;
        }
        String number = dstype.getString("number");
        final IDataModel model = this.getModel();
        // All three entries are cleared before any preset. Changing the type always discards the
        // current rows, and treeentryentity is never refilled here.
        model.deleteEntryData("treeentryentity");
        model.deleteEntryData("request_treeentryentity");
        model.deleteEntryData("response_treeentryentity2");

        // With number "5" all three entries stay empty. Otherwise request rows are preset, and
        // response rows only for number "4".
        if ("5".equals(number)) {
            getView().updateView("treeentryentity");
            getView().updateView("request_treeentryentity");
            getView().updateView("response_treeentryentity2");
        } else {
            // 预设 请求入参
            presetAuxEntryRows(model, dstype, "request_treeentryentity", "eafc_entryentity_in",
                new String[] { "request_field_name", "request_field_type", "request_field_desc", "request_field_required" },
                new String[] { "eafc_req_param_name", "eafc_req_param_type", "eafc_req_param_desc", "eafc_req_param_need" });
            // 仅当 number=4 才预填响应出参
            if ("4".equals(number)) {
                presetAuxEntryRows(model, dstype, "response_treeentryentity2", "eafc_entryentity_out",
                    new String[] { "response_field_name", "response_field_type", "response_field_desc", "ccfield_required" },
                    new String[] { "eafc_res_param_name", "eafc_res_param_type", "eafc_res_param_desc", "eafc_res_param_need" });
            } else {
                // The response entry was cleared above and is not refilled for this type, so only
                // its view is refreshed.
                getView().updateView("response_treeentryentity2");
            }
        }
    }

    /**
     * formCols and srcCols are parallel arrays: column c of each source row goes to formCols[c].
     * srcCols must be at least as long as formCols. If there are no source rows, the entry is left
     * empty.
     */
    private void presetAuxEntryRows(
        IDataModel model, DynamicObject dstype, String formEntryKey, String srcEntryKey, String[] formCols, String[] srcCols) {
        model.deleteEntryData(formEntryKey);
        DynamicObjectCollection srcRows = dstype.getDynamicObjectCollection(srcEntryKey);
        if (srcRows == null || srcRows.isEmpty()) {
            getView().updateView(formEntryKey);
            return;
        }
        // New rows are appended in source order, and indices[i] is the row created for the i-th
        // source row.
        int[] indices = model.batchCreateNewEntryRow(formEntryKey, srcRows.size());
        int i = 0;
        for (DynamicObject src : srcRows) {
            for (int c = 0; c < formCols.length; c++) {
                Object val = src.get(srcCols[c]);
                // 请求入参字段类型：数字值（"1"/"2"）转为字面值（string/int）
                if ("eafc_req_param_type".equals(srcCols[c])) {
                    val = convertParamTypeNumberToLiteral(val);
                }
                model.setValue(formCols[c], val, indices[i]);
            }
            i++;
        }
        getView().updateView(formEntryKey);
    }

    /**
     * An empty or unknown type only drops the mandatory flags and leaves visibility as it was.
     * Types 1, 2 and 5 require ip, port, user and password; 3 and 4 require none.
     */
    private void applyFileServerType(String type) {
        IFormView view = this.getView();
        if (type == null || type.isEmpty()) {
            setMustInput(false, FS_CONN_REQUIRED_FIELDS);
            return;
        }
        switch (type) {
            case "1":
            // Types 1 and 5 share one layout that shows the work directory. Type 2 shows the
            // bucket instead.
            case "5":
                view.setVisible(Boolean.TRUE, new String[] {"advconap1"});
                view.setVisible(Boolean.FALSE, new String[] {"advconap5"});
                view.setVisible(Boolean.TRUE, new String[] {"connection_cfg_ip", "connection_cfg_port", "connection_cfg_login_user",
                    "connection_cfg_password", "connection_cfg_work_dir"});
                view.setVisible(Boolean.FALSE, new String[] {"connection_cfg_bucket", "file_server_mount_point"});
                setMustInput(true, FS_CONN_REQUIRED_FIELDS);
                break;
            case "2":
                view.setVisible(Boolean.TRUE, new String[] {"advconap1"});
                view.setVisible(Boolean.FALSE, new String[] {"advconap5"});
                view.setVisible(Boolean.TRUE, new String[] {"connection_cfg_ip", "connection_cfg_port", "connection_cfg_login_user",
                    "connection_cfg_password", "connection_cfg_bucket"});
                view.setVisible(Boolean.FALSE, new String[] {"connection_cfg_work_dir", "file_server_mount_point"});
                setMustInput(true, FS_CONN_REQUIRED_FIELDS);
                break;
            case "3":
                view.setVisible(Boolean.FALSE, new String[] {"advconap1"});
                view.setVisible(Boolean.TRUE, new String[] {"advconap5"});
                view.setVisible(Boolean.FALSE, new String[] {"file_server_mount_point"});
                setMustInput(false, FS_CONN_REQUIRED_FIELDS);
                break;
            case "4":
                view.setVisible(Boolean.FALSE, new String[] {"advconap1", "advconap5"});
                view.setVisible(Boolean.TRUE, new String[] {"file_server_mount_point"});
                setMustInput(false, FS_CONN_REQUIRED_FIELDS);
                break;
            default:
                setMustInput(false, FS_CONN_REQUIRED_FIELDS);
                break;
        }
    }

    private void initOutEntryByContentType(DynamicObject newBusinessType) {
        IDataModel model = this.getModel();
        model.deleteEntryData("out_treeentryentity");
        if (newBusinessType == null) {
            getView().updateView("out_treeentryentity");
            return;
        }
        // The output template always comes from the data source type whose number is "2", whatever
        // record is being edited.
        QFilter qFilter = new QFilter("number", "=", "2");
        DynamicObject dstype = BusinessDataServiceHelper.loadSingle("eafc_im_dstype", qFilter.toArray());
        if (dstype == null) {
            getView().updateView("out_treeentryentity");
            return;
        }
        initOutTreeEntryFromDstype(model, dstype, newBusinessType.getLong("id"));

        getView().updateView("out_treeentryentity");
    }

    /**
     * The entry is not cleared here, so rows are appended to whatever it holds. pid 0 places every
     * row at the top level of the tree.
     */
    private void initInTreeEntryFromDstype(IDataModel model, DynamicObject dstype) {
        DynamicObjectCollection inRows = dstype.getDynamicObjectCollection("eafc_entryentity_in");
        if (inRows == null || inRows.isEmpty()) {
            return;
        }
        int[] indexes = model.batchCreateNewEntryRow("in_treeentryentity", inRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("in_treeentryentity");
        for (int i = 0; i < inRows.size(); i++) {
            DynamicObject src = (DynamicObject)inRows.get(i);
            DynamicObject dst = (DynamicObject)formRows.get(indexes[i]);
            dst.set("pid", 0L);
            for (Map.Entry<String, String> entry : LIST_DS_ENTRY_IN_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                // A failure on one field is swallowed. That cell keeps its default and the
                // remaining fields are still copied.
                try {
                    Object val = src.get(dsField);
                    // 入参字段类型：数字字符串（"1"/"2"）转字面值，其他值原样放行
                    if ("eafc_req_param_type".equals(dsField)) {
                        val = convertParamTypeNumberToLiteral(val);
                    }
                    dst.set(formField, val);
                } catch (Exception ignore) {
                    // 静默
                }
            }
        }
    }

    /**
     * 请求参数 字段类型转换："1"→"string"，"2"→"int"；空值返回 null，其他值原样返回。
     */
    private static Object convertParamTypeNumberToLiteral(Object value) {
        // Worked values: Integer 1 gives "string", " 2 " gives "int", and "long" gives "long".
        // Non-matching values come back as trimmed strings, not as the original object.
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) {
            return null;
        }
        if ("1".equals(s)) {
            return "string";
        }
        if ("2".equals(s)) {
            return "int";
        }
        // 其他值原样返回
        return s;
    }

    private void initOutTreeEntryFromDstype(IDataModel model, DynamicObject dstype, long businessTypeId) {
        DynamicObjectCollection outRows = dstype.getDynamicObjectCollection("eafc_entryentity_out");
        if (outRows == null || outRows.isEmpty()) {
            return;
        }
        List<DynamicObject> params = new ArrayList<>();
        for (DynamicObject row : outRows) {
            DynamicObject bt = row.getDynamicObject("eafc_res_businesstype");
            // Rows without a business type never match, and matching rows keep their source order.
            if (bt != null && bt.getLong("id") == businessTypeId) {
                params.add(row);
            }
        }
        if (params.isEmpty()) {
            return;
        }
        // 按匹配业务类型的出参批量新增行
        int[] indexes = model.batchCreateNewEntryRow("out_treeentryentity", params.size());
        for (int i = 0; i < params.size(); i++) {
            DynamicObject param = params.get(i);
            int idx = indexes[i];
            model.setValue("arc_cfg_out_field", param.get("eafc_res_param_name"), idx);
            model.setValue("arc_cfg_out_field_type", param.get("eafc_res_param_type"), idx);
            model.setValue("arc_cfg_out_field_desc", param.get("eafc_res_param_desc"), idx);
            model.setValue("arc_cfg_out_required", param.get("eafc_res_param_need"), idx);
        }
    }

    /**
     * For OAuth2 the first_treeentryentity entry is rebuilt from the current grant type, which
     * replaces any rows already in it.
     */
    private void applyAuthMode(String activeRadio) {
        applyAuthModeVisibility(activeRadio);
        if ("radio_oauth2".equals(activeRadio)) {
            Object grantTypeVal = this.getModel().getValue("grant_type");
            String grantType = grantTypeVal != null ? grantTypeVal.toString() : "";
            initOAuth2EntryByGrantType(grantType);
        }
    }

    private void applyAuthModeVisibility(String activeRadio) {
        IFormView view = this.getView();
        // Any value other than the two radio keys, null included, is treated as no authentication.
        view.setVisible("radio_oauth2".equals(activeRadio), OAUTH2_FIELDS);

        view.setVisible("radio_custom_token".equals(activeRadio), CUSTOM_TOKEN_FIELDS);
        setMustInput("radio_custom_token".equals(activeRadio), CUSTOM_TOKEN_FIELDS);

        // 请求入参 / 响应提取配置 标签页：无认证时隐藏
        boolean hasAuth = "radio_oauth2".equals(activeRadio) || "radio_custom_token".equals(activeRadio);
        view.setVisible(hasAuth, "request_params_tab", "response_extract_tab");

        setMustInput(hasAuth, AUTH_DS_REQUIRED_FIELDS);
        // The WebService fields become mandatory only when authentication is on and the interface
        // type is "2".
        boolean isWs = hasAuth && "2".equals(safeString(this.getModel().getValue("auth_interface_type")));
        setMustInput(isWs, AUTH_WS_REQUIRED_FIELDS);

        // 二次授权仅自定义 Token 模式适用，非 customToken 模式强制隐藏并清除必填
        if (!"radio_custom_token".equals(activeRadio)) {
            applySecondAuth(false);
        } else {
            Object val = this.getModel().getValue("cus_token_second_auth");
            // The checkbox value is accepted both as Boolean true and as the string "true".
            boolean checked = Boolean.TRUE.equals(val) || "true".equals(String.valueOf(val));
            applySecondAuth(checked);
        }
    }

    /** 辅助：同时设置控件与模型属性的必填性 */
    private void setMustInput(boolean isMust, String... controlNames) {
        // A name with no control or no model property is skipped. Property types other than
        // FieldProp and BasedataProp keep their flag.
        for (String controlName : controlNames) {
            FieldEdit fieldEdit = getView().getControl(controlName);
            if (fieldEdit != null) {
                fieldEdit.setMustInput(isMust);
            }
            IDataEntityProperty property = getModel().getProperty(controlName);
            if (property instanceof FieldProp) {
                ((FieldProp)property).setMustInput(isMust);
            } else if (property instanceof BasedataProp) {
                ((BasedataProp)property).setMustInput(isMust);
            }
        }
    }

    /**
     * 认证数据源接口类型联动必填：有认证且接口类型为 WS（"2"）时 WS 字段必填。
     */
    private void applyAuthInterfaceTypeMustInput(String interfaceType) {
        // Here any value other than "no_auth", including an empty one, counts as authenticated. In
        // applyAuthModeVisibility only the two radio keys count.
        String authMethod = safeString(this.getModel().getValue("auth_method_radio_group"));
        boolean hasAuth = !"no_auth".equals(authMethod);
        boolean isWs = hasAuth && "2".equals(interfaceType);
        setMustInput(isWs, AUTH_WS_REQUIRED_FIELDS);
    }

    /**
     * 清单数据源接口类型联动必填：委托 applyListDsMustInput 统一处理
     */
    private void applyListInterfaceTypeMustInput(String interfaceType) {
        applyListDsMustInput();
    }

    private void applySignatureMustInput(boolean enabled) {
        setMustInput(enabled, SIGNATURE_REQUIRED_FIELDS);
    }

    /**
     * A blank grant type leaves the entry untouched. An unknown grant type leaves it cleared and
     * empty.
     */
    private void initOAuth2EntryByGrantType(String grantType) {
        if (grantType == null || grantType.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("first_treeentryentity");

        List<Object[]> rows = new ArrayList<>();
        if ("client_credentials".equals(grantType)) {
            // Each row holds values in the order of formFields below: name, type, description,
            // required, data source field, default. The grant_type row is required and defaults to
            // the grant type itself.
            rows.add(new Object[] {"grant_type", "string", "", true, "", "client_credentials"});
            rows.add(new Object[] {"scope", "string", "", false, "", ""});
            rows.add(new Object[] {"client_id", "string", "", false, "", ""});
            rows.add(new Object[] {"client_secret", "string", "", false, "", ""});
        } else if ("password".equals(grantType)) {
            rows.add(new Object[] {"grant_type", "string", "", true, "", "password"});
            rows.add(new Object[] {"username", "string", "", true, "", ""});
            rows.add(new Object[] {"password", "string", "", true, "", ""});
            rows.add(new Object[] {"scope", "string", "", false, "", ""});
        } else {
            getView().updateView("first_treeentryentity");
            return;
        }

        String[] formFields = {"first_parameter_name", "first_field_type", "first_field_desc", "first_required", "first_datasource_field",
            "first_default_value"};
        int[] indexes = model.batchCreateNewEntryRow("first_treeentryentity", rows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("first_treeentryentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject dst = (DynamicObject)formRows.get(indexes[i]);
            dst.set("pid", 0L);
            Object[] values = rows.get(i);
            for (int j = 0; j < formFields.length && j < values.length; j++) {
                try {
                    dst.set(formFields[j], values[j]);
                } catch (Exception ignore) {
                }
            }
        }
        getView().updateView("first_treeentryentity");
    }

    /**
     * 二次授权：联动管理 token_second_interface / advconap8 / advconap131 的可见性、必填性，
     * 并同步分组标题：关闭时恢复'授权入参'/'响应提取配置'
     */
    private void applySecondAuth(boolean visible) {
        // 可见性 + 必填联动
        getView().setVisible(visible, SECOND_AUTH_FIELDS);
        setMustInput(visible, "token_second_interface");

        // 分组标题动态切换
        String lang = RequestContext.get().getLang().name();
        String title7 = visible
            ? ResManager.loadKDString("第一次授权入参", "EditConnectorFormPlugin_6", "eafc-syset")
            : ResManager.loadKDString("授权入参", "EditConnectorFormPlugin_7", "eafc-syset");
        Map<String, Object> meta7 = new HashMap<>();
        Map<String, Object> text7 = new HashMap<>();
        text7.put(lang, title7);
        meta7.put("text", text7);
        getView().updateControlMetadata("advconap7", meta7);

        String title13 = visible
            ? ResManager.loadKDString("第一次响应提取配置", "EditConnectorFormPlugin_8", "eafc-syset")
            : ResManager.loadKDString("响应提取配置", "EditConnectorFormPlugin_9", "eafc-syset");
        Map<String, Object> meta13 = new HashMap<>();
        Map<String, Object> text13 = new HashMap<>();
        text13.put(lang, title13);
        meta13.put("text", text13);
        getView().updateControlMetadata("advconap13", meta13);
    }

    private void loadFromTarget(Object pkId) {
        DynamicObject src = BusinessDataServiceHelper.loadSingle(pkId, "eafc_im_system");
        // If the record is missing, nothing is filled and __editingId is not cached.
        if (src == null) {
            getView().showErrorNotification(ResManager.loadKDString("记录不存在或已删除。", "EditConnectorFormPlugin_0", "eafc-syset"));
            return;
        }

        final IDataModel model = this.getModel();

        // 1) 按字段映射回填主表字段
        for (Map.Entry<String, String> entry : FIELD_MAPPING.entrySet()) {
            String targetField = entry.getKey();
            String formField = entry.getValue();
            // A failure on one mapped field is swallowed and the remaining fields are still
            // filled.
            try {
                model.setValue(formField, src.get(targetField));
            } catch (Exception ignore) {
            }
        }

        // 2) 记录当前编辑 id
        getPageCache().put("__editingId", String.valueOf(pkId));

        // Only visibility and mandatory flags are applied here. first_treeentryentity is not
        // rebuilt from grant_type, so rows loaded for an edited record stay as loaded.
        String authMethod = safeString(src.get("authentication_method"));
        if ("oAuth2".equals(authMethod)) {
            applyAuthModeVisibility("radio_oauth2");
        } else if ("customToken".equals(authMethod)) {
            applyAuthModeVisibility("radio_custom_token");
        } else {
            applyAuthModeVisibility(null);
        }
        // 3) 数据源 + 清单数据源加载进数据模型
        loadFromDs(pkId);
        loadListDsData(pkId);

        // This must stay after every loader above, so that the programmatic fill is not reported
        // as unsaved user changes.
        model.setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object pkId = getView().getFormShowParameter().getCustomParam("id");
        // A missing "id" parameter means a new record. Everything below this block also runs for
        // new records, with pkId null.
        if (pkId == null) {
            // 新增态：预加载 IN 子表行
            this.preloadInTreeEntryForNew();
            // The preloaded rows are not user edits, so the changed flag is reset right after
            // them, before the path recalculations run.
            this.getModel().setDataChanged(false);
            // 树形表路径重算
            this.recalculateNodePaths();
            this.recalculateValueSources();
            this.recalculateOutNodePaths();
        }
        // 构建归档内容 Tab
        buildArchiveContentTabs(pkId);
        // 辅助数据源加载进数据模型
        this.loadAuxiliaryData(pkId);
        // 初始化辅助右侧 Tab 可见性
        initAuxRightTabVisibility();
        // 出参树形预览入口按配置开关
        boolean enableTreePreview =
            Boolean.parseBoolean(ConfigHelper.getValueIfEmpty("eafc_enable_out_param_tree_preview", "false"));
        getView().setVisible(enableTreePreview, new String[] {"advconbaritemap37"});
    }

    // ==================== 辅助数据源加载进数据模型 ====================

    /**
     * 入口：编辑时加载辅助数据源记录到数据模型
     * @param mainPk 主对象 id
     */
    private void loadAuxiliaryData(Object mainPk) {
        if (mainPk == null) {
            return; // 新增态跳过
        }
        // If __auxDynTabs is already in the page cache, loading stops. A repeated bind therefore
        // does not add the same tabs twice.
        String existing = (String)getPageCache().get("__auxDynTabs");
        if (existing != null && !existing.isEmpty()) {
            return; // 幂等保护
        }
        // 辅助数据源 Tab
        this.loadAuxDsRecords(mainPk);

        // 文件服务器辅助 Tab
        this.loadAuxFsRecords(mainPk);

        // 辅助 Tab 首次填充完成后立即采集 snapshot
        captureAllAuxSnapshots();

        // 辅助 Tab 加载后重设可见性
        initAuxRightTabVisibility();
        // 主动触发首个辅助 Tab 的激活处理
        activateFirstAuxTabAfterLoad();
    }

    /**
     * 辅助 Tab 填充完成后激活首个 Tab 并触发其选中处理。
     */
    private void activateFirstAuxTabAfterLoad() {
        String dynTabs = (String)getPageCache().get("__auxDynTabs");
        if (dynTabs == null || dynTabs.isEmpty()) {
            return;
        }
        Tab tab = this.getControl("tabap");
        if (tab == null) {
            return;
        }
        // __auxDynTabs holds comma-separated tab keys; for example "aux_ds_101,aux_ds_102"
        // activates aux_ds_101.
        String firstTab = dynTabs.split(",")[0];
        // 先 setVisible 再 activeTab
        getView().setVisible(Boolean.TRUE, new String[] {"tabap3"});
        tab.activeTab(firstTab);
        // Selection handling is invoked directly here rather than waiting for a tab event.
        handleAuxTabSelected(firstTab);
    }

    /**
     * 辅助数据源记录加载：
     * <ol>
     *   <li>eafc_im_ds + eafc_im_dstype(3/4/5) → 辅助 Tab 头 + 每 Tab 正文缓存</li>
     *   <li>每 Tab 解析 3 条子表（header/in/out）并写入 aux_ds_id_* 反查缓存</li>
     *   <li>拼接 __auxDynTabs</li>
     * </ol>
     */
    private void loadAuxDsRecords(Object mainPk) {
        Tab tab = this.getControl("tabap");
        // Without the tab container, no tabs or cache entries are created.
        if (tab == null) {
            return;
        }
        // Only data sources of this group whose type number is 3, 4 or 5 become tabs.
        QFilter[] filters =
            {new QFilter("group", "=", mainPk), new QFilter("eafc_im_dstype.number", "in", new String[] {"3", "4", "5"})};
        DynamicObject[] records = BusinessDataServiceHelper.load("eafc_im_ds", buildAuxDsSelectFields(), filters);
        if (records == null || records.length == 0) {
            return;
        }

        List<Map<String, Object>> tabItems = new ArrayList<>(records.length);
        StringBuilder dynTabs = new StringBuilder();
        for (DynamicObject record : records) {
            Object id = record.getPkValue();
            // The tab key is "aux_ds_" plus the record id, for example id 123 gives "aux_ds_123".
            // handleAuxDsTypePreset only acts on tabs with this prefix.
            String tabKey = "aux_ds_" + id;
            String name = record.getString("name");

            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(tabKey);
            // The name is passed with a limit of 14; a null name becomes "".
            tabPageAp.setName(new LocaleString(this.truncateTabName(name == null ? "" : name, 14)));
            tabItems.add(tabPageAp.createControl());

            // 正文字段 → JSON 序列化缓存
            JSONObject data = new JSONObject();
            for (Map.Entry<String, String> e : AUX_DS_FIELD_MAPPING.entrySet()) {
                String formField = e.getKey();
                String entityField = e.getValue();
                Object value = readEntityValue(record, entityField);
                data.put(formField, value);
            }
            // datasource_type 特殊处理：取 eafc_im_dstype 的主键
            DynamicObject dstype = record.getDynamicObject("eafc_im_dstype");
            if (dstype != null) {
                // This runs after the mapping loop, so the type's primary key replaces any
                // datasource_type value the mapping wrote.
                data.put("datasource_type", dstype.getPkValue());
            }

            // 3 条子表 entries 嵌入同一 JSON
            JSONObject entries = new JSONObject();
            entries.put("treeentryentity", buildFlatEntryArray(record, "fpy_entryentity_header", DS_HEADER_FIELD_MAPPING));
            entries.put("request_treeentryentity", buildTreeEntryArray(record, "eafc_entryentity_in", "req_parententryid", DS_IN_FIELD_MAPPING));
            entries.put("response_treeentryentity2",
                buildTreeEntryArray(record, "eafc_entryentity_out", "resp_parententryid", DS_OUT_FIELD_MAPPING));
            data.put("__entries__", entries);

            // Each tab gets two cache entries. aux_ds_data_<tabKey> holds the field values plus
            // "__entries__" with the three entry arrays under their form entry keys.
            // aux_ds_id_<tabKey> holds the record id.
            getPageCache().put("aux_ds_data_" + tabKey, data.toJSONString());
            // 反查缓存 tabKey → 记录 id
            getPageCache().put("aux_ds_id_" + tabKey, String.valueOf(id));
            if (dynTabs.length() > 0) {
                dynTabs.append(',');
            }
            dynTabs.append(tabKey);
        }
        // All tab pages are added in one call once every record has been cached.
        tab.addControls(tabItems);
        appendDynTabKeys(dynTabs.toString());
    }

}

package kd.eafc.syset.formplugin;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Edit form for a connector record of eafc_im_system. It handles button clicks, field changes,
 * archive and auxiliary tab switches, and the F7 selection of datasource_type.
 */
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EditConnectorFormPlugin.class);

    private static final String TARGET_ENTITY = "eafc_im_system";

    private static final String DS_ENTITY = "eafc_im_ds";

    private static final String FS_ENTITY = "eafc_im_fs";

    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;

    private static final Long DS_TYPE_LIST_ID = 1788469325456214016L;

    private static final String CUSTOM_PARAM_ID = "id";

    private static final String OP_SAVE = "btn_save";

    private static final String CACHE_EDITING_ID = "__editingId";

    private static final String CACHE_CURRENT_CONTENT_ID = "__currentContentId";

    /**
     * Prefix that marks generated content ids for content not yet saved; tested by
     * isUnsavedContentId.
     */
    private static final String UNSAVED_CONTENT_ID_PREFIX = "__unsaved__";

    private static final String CACHE_UNSAVED_COUNTER = "__unsavedCounter";

    private static final String CACHE_AUX_DYN_TABS = "__auxDynTabs";

    private static final String CACHE_AUX_CURRENT_TAB = "__auxCurrentTab";

    private static final String CACHE_AUX_DS_DATA_PREFIX = "aux_ds_data_";

    private static final String CACHE_AUX_FS_DATA_PREFIX = "aux_fs_data_";

    private static final String CACHE_CONTENT_DATA_PREFIX = "content_data_";

    private static final String CACHE_AUX_DS_ID_PREFIX = "aux_ds_id_";

    private static final String CACHE_AUX_FS_ID_PREFIX = "aux_fs_id_";

    private static final String CACHE_AUTH_TEST_FIRST_RESULT = "__authTestFirstResult";

    private static final String CALLBACK_AUTH_TEST_SECOND = "dsTestCallback_auth_test_result_second";

    private static final String CACHE_AUTH_SNAPSHOT = "__authSnapshot";

    private static final String CACHE_LIST_SNAPSHOT = "__listSnapshot";

    private static final String CACHE_AUX_DIRTY_PREFIX = "__auxDirty_";

    private static final String CACHE_AUX_SNAPSHOT_PREFIX = "__auxSnapshot_";

    private boolean isUnsavedContentId(String contentId) {
        // A null id is reported as not unsaved. Ids built by nextUnsavedId always pass this check.
        return contentId != null && contentId.startsWith(UNSAVED_CONTENT_ID_PREFIX);
    }

    // 生成未保存内容的临时 ID，计数器保存在页面缓存中
    private String nextUnsavedId() {
        // A missing or non-numeric counter makes parseInt throw, and the catch keeps 0. The first
        // id is therefore "__unsaved__1", then "__unsaved__2", and so on. The counter lives in the
        // page cache, so the sequence is per page.
        String counterStr = (String) getPageCache().get(CACHE_UNSAVED_COUNTER);
        int counter = 0;
        try {
            counter = Integer.parseInt(counterStr);
        } catch (Exception ignored) {
        }
        // Past Integer.MAX_VALUE the increment wraps to a negative number. The id still carries
        // the prefix, so isUnsavedContentId still recognizes it.
        counter++;
        getPageCache().put(CACHE_UNSAVED_COUNTER, String.valueOf(counter));
        return UNSAVED_CONTENT_ID_PREFIX + counter;
    }

    /**
     * While true, propertyChanged does not set the dirty flag. Field changes made by code are then
     * not counted as user edits of the current auxiliary tab.
     */
    private boolean suppressAuxDirtyFlag = false;
    private static final String GUIDE_CONTENT_KEY = "guidecontent";
    private static final String TAB_AUTH = "tabpageap1";
    private static final String TAB_ARCHIVE = "tabpageap2";
    private static final String TAB_AUX = "tabpageap3";


    private static final String FIELD_STATUS = "enable";

    private static final String STATUS_CONFIGURING = "2";

    private static final String STATUS_ENABLE = "1";

    private static final String FIELD_SYSTEM_NUMBER = "system_number";

    private static final String FIELD_SYSTEM_NAME = "system_name";

    private static final String FIELD_SERVICE_ADDRESS = "service_address";

    private static final String FIELD_TRANSMISSION_PROTOCOL = "transmission_protocol";

    private static final String TARGET_FIELD_NUMBER = "number";

    // ---------- 认证方式 ----------

    private static final String AUTH_METHOD_RADIO_GROUP = "auth_method_radio_group";

    private static final String RADIO_OAUTH2 = "radio_oauth2";

    private static final String RADIO_CUSTOM_TOKEN = "radio_custom_token";

    private static final String VALUE_OAUTH2 = "oAuth2";

    private static final String VALUE_CUSTOM_TOKEN = "customToken";

    private static final String VALUE_NO_AUTH = "no_auth";

    private static final String[] AUTH_DS_REQUIRED_FIELDS = {"auth_datasource_number", "auth_datasource_name",
            "auth_interface_type", "auth_request_method"};

    private static final String[] AUTH_WS_REQUIRED_FIELDS = {"auth_soap_protocol", "auth_namespace", "auth_method_name",
            "auth_soap_action"};

    private static final String AUTH_IFACE_TYPE_WEBSERVICE = "2";

    private static final String[] LIST_DS_REQUIRED_FIELDS = {"list_datasource_number", "list_datasource_name",
            "list_interface_type", "list_request_method"};

    private static final String[] LIST_WS_REQUIRED_FIELDS = {"list_soap_protocol", "list_namespace", "list_method_name",
            "list_soap_action"};

    private static final String[] AUX_DS_REQUIRED_FIELDS = {"datasource_number", "datasource_name", "datasource_type",
            "interface_type", "request_address"};

    private static final String[] AUX_HTTP_REQUIRED_FIELDS = {"request_method"};

    private static final String[] AUX_WS_REQUIRED_FIELDS = {"soap_protocol", "namespace", "method_name", "soap_action"};

    private static final String[] FS_REQUIRED_FIELDS = {"file_server_number", "file_server_name", "file_server_type"};

    private static final String[] FS_CONN_REQUIRED_FIELDS = {"connection_cfg_ip", "connection_cfg_port",
            "connection_cfg_login_user", "connection_cfg_password"};

    private static final String[] OAUTH2_FIELDS = {"grant_type"};

    private static final String[] CUSTOM_TOKEN_FIELDS = {"cus_token_interface", "cus_token_request_method",
            "cus_token_second_auth"};

    private static final String REQUEST_PARAMS_TAB = "request_params_tab";

    private static final String RESPONSE_EXTRACT_TAB = "response_extract_tab";

    private static final String FIELD_SECOND_AUTH = "cus_token_second_auth";

    private static final String[] SECOND_AUTH_FIELDS = {"token_second_interface", "advconap8", "advconap131"};

    private static final Map<String, String> FIELD_MAPPING;

    private static final Map<String, String> DS_FIELD_MAPPING;

    private static final Map<String, String> LIST_DS_FIELD_MAPPING;

    private static final String FORM_TREE_ENTRY = "first_treeentryentity";

    private static final String DS_ENTRY_IN = "eafc_entryentity_in";

    /**
     * Same text as CUSTOM_PARAM_ID, but used as an entry column key, not a show parameter.
     */
    private static final String FORM_ENTRY_ID = "id";

    private static final String FORM_ENTRY_PID = "pid";

    private static final String OP_PREVIEW_OUT_PARAM_TREE = "preview_out_param_config_tree";

    private static final String SYS_PARAM_ENABLE_OUT_PARAM_TREE_PREVIEW = "eafc_enable_out_param_tree_preview";

    private static final String FIELD_TYPE_STRING = "string";

    private static final String FIELD_TYPE_ARRAY = "array";

    private static final String FIELD_TYPE_OBJECT = "object";

    private static final String FIELD_NODE_PATH = "node_path";

    private static final String FIELD_VALUE_SOURCE = "value_source";

    private static final Pattern TEMPLATE_VAR_PATTERN;

    private static final Set<String> SYSTEM_VARIABLE_FIELDS;

    private static final String FIELD_SEQ = "seq";

    private static final String DS_ENTRY_PARENT_ID = "req_parententryid";

    private static final Map<String, String> DS_ENTRY_IN_FIELD_MAPPING;

    private static final String SECOND_TREE_ENTRY = "second_treeentryentity";

    private static final Map<String, String> SECOND_ENTRY_FIELD_MAPPING;

    private static final String SIGNATURE_ENTRY = "signature_entryentity";

    private static final Map<String, String> SIGNATURE_ENTRY_FIELD_MAPPING;

    private static final String RESP_TREE_ENTRY = "resp_treeentryentity";

    private static final String DS_ENTRY_OUT = "eafc_entryentity_out";

    private static final String DS_ENTRY_OUT_PARENT_ID = "resp_parententryid";

    private static final Map<String, String> DS_ENTRY_OUT_FIELD_MAPPING;

    private static final String RESP_TREE_ENTRY_2 = "resp_treeentryentity2";

    private static final Map<String, String> RESP_TREE_ENTRY_2_FIELD_MAPPING;

    private static final String BTN_SIGNATURE_PREVIEW = "signature_string_preview";

    private static final String FIELD_SIGNATURE_ALGORITHM = "signature_algorithm";

    private static final String FIELD_SIGNATURE_KEY = "signature_key";

    private static final String FIELD_SIGNATURE_RESULT = "signature_result";

    private static final String FIELD_STARTUP_SIGNATURE = "startup_signature";

    private static final String[] SIGNATURE_REQUIRED_FIELDS;

    private static final String FIELD_SIG_VARIABLE_NAME = "signature_variable_name";

    private static final String FIELD_SIG_ENABLE = "signature_enable";

    private static final String BTN_ADD_EXTRACTION_RULES = "btn_add_extraction_rules";

    private static final String EXTRACT_RULE_FORM = "eafc_add_extraction_rule";

    private static final String EXTRACT_RULE_FIELD = "extraction_field";

    private static final String EXTRACT_RULE_TRANSFORM = "rule_extracted_transform";

    private static final String RULE_EXTRACT_ENTRY = "rule_extracte_entryentity";

    private static final String RULE_FIELD = "rule_extracted_field";

    private static final String RULE_VARIABLE = "rule_extracted_variable";

    /**
     * Holds the same field key as EXTRACT_RULE_TRANSFORM; changing one without the other makes
     * them point at different fields.
     */
    private static final String RULE_TRANSFORM = "rule_extracted_transform";

    private static final String CALLBACK_ADD_RULE = "callback_add_extraction_rule";

    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING;

    private static final String FIELD_RESP_FIELD = "resp_field";

    private static final String BTN_ADD_EXTRACTION_RULES_2 = "btn_add_extraction_rules2";

    private static final String BTN_COPY_DATA_TYPE = "btn_copy_data_type";

    private static final String BTN_DELETE_DATA_TYPE = "btn_delete_data_type";

    private static final String BTN_ADD_DATA_TYPE = "btn_add_data_type";

    private static final String CONFIRM_DELETE_CONTENT = "confirm_delete_archive_content";

    private static final String CONFIRM_DELETE_AUX_TAB_PREFIX = "deleteAuxTab_";

    private static final String FIELD_CONTENT_NAME = "content_name";

    private static final String[] CONTENT_CLEAR_FIELDS;

    private static final String RULE_EXTRACT_ENTRY_2 = "rule_extracte_entryentit2";

    private static final String RULE_FIELD_2 = "rule_extracted_field2";

    private static final String RULE_VARIABLE_2 = "rule_extracted_variable2";

    private static final String RULE_TRANSFORM_2 = "rule_extracted_transform2";

    private static final String CALLBACK_ADD_RULE_2 = "callback_add_extraction_rule2";

    private static final String FIELD_RESP_FIELD_2 = "resp_field2";

    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING_2;

    private static final String CONTENT_ENTITY = "eafc_im_content";

    private static final String ARCHIVE_TAB_KEY = "tabap1";

    private static final String ARCHIVE_TAB_PLACEHOLDER = "tabpageap8";

    private static final String ARCHIVE_RIGHT_TAB = "tabap2";

    private static final String ARCHIVE_DYN_TAB_PREFIX = "archive_dyn_tab_";

    private static final String FORM_TREE_ENTRY_IN = "in_treeentryentity";

    private static final Map<String, String> LIST_DS_ENTRY_IN_FIELD_MAPPING;

    private static final String DS_HEADER_ENTRY = "fpy_entryentity_header";

    private static final String FORM_LIST_HEADER_ENTRY = "list_head_entryentity";

    private static final Map<String, String> LIST_DS_HEADER_FIELD_MAPPING;

    private static final String CONTENT_TREE_ENTRY_OUT = "eafc_entryentity";

    private static final String CONTENT_ENTRY_PARENT_ID = "parententryid";

    private static final String FORM_TREE_ENTRY_OUT = "out_treeentryentity";

    private static final Map<String, String> CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING;

    private static final String AUX_DYN_TAB_PREFIX_DS = "aux_ds_";

    private static final String AUX_DYN_TAB_PREFIX_FS = "aux_fs_";

    private static final String AUX_TAB_KEY = "tabap";

    private static final String AUX_RIGHT_TAB = "tabap3";

    private static final String AUX_BASEINFO_TAB = "baseinfo_tab";

    private static final String AUX_INPUT_TAB = "input_parameter_info_tab";

    private static final String AUX_OUTPUT_TAB = "out_parameter_info_tab";

    private static final String AUX_FILE_SERVER_TAB = "file_server_tab";

    private static final String FIELD_CONNECTION_CFG_PASSWORD = "connection_cfg_password";

    private static final String FIELD_FS_PWD = "eafc_fs_pwd";

    private static final String FIELD_APP_SECRET = "eafc_appsecret";

    private static final String BTN_ADD_INTERFACE = "btn_add_interface";

    private static final String BTN_ADD_FILE_SERVER = "btn_add_file_server";

    private static final String BTN_DELETE_AUX = "btn_delete";

    /**
     * Holds the same entry key as DS_HEADER_ENTRY.
     */
    private static final String DS_ENTRY_HEADER = "fpy_entryentity_header";

    /**
     * Holds the same entry key as CONTENT_TREE_ENTRY_OUT.
     */
    private static final String FS_ENTRY_ITEM = "eafc_entryentity";

    private static final Map<String, String> AUX_DS_FIELD_MAPPING;

    private static final Map<String, String> DS_HEADER_FIELD_MAPPING;

    private static final Map<String, String> DS_IN_FIELD_MAPPING;

    private static final Map<String, String> DS_OUT_FIELD_MAPPING;

    private static final Map<String, String> AUX_FS_FIELD_MAPPING;

    private static final Map<String, String> FS_CONN_FIELD_MAPPING;

    private static final String[] DS_CLEAR_FIELDS;

    private static final String[] FS_CLEAR_FIELDS;

    private static final String[] FS_CONN_CLEAR_FIELDS;

    private static final String[] DS_CLEAR_ENTRIES;

    private static final String[] FS_CLEAR_ENTRIES;

    private static final String[] DS_HEADER_ENTRY_COLS;

    private static final String[] DS_REQUEST_ENTRY_COLS;

    private static final String[] DS_RESPONSE_ENTRY_COLS;

    private static final String[] FS_CONN_ENTRY_COLS;

    private static final String CACHE_ENTRIES_KEY = "__entries__";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_SIGNATURE_PREVIEW);
        addClickListeners(BTN_ADD_EXTRACTION_RULES);
        addClickListeners(BTN_ADD_EXTRACTION_RULES_2);
        addClickListeners(BTN_COPY_DATA_TYPE);
        addClickListeners(BTN_DELETE_DATA_TYPE);
        addClickListeners(BTN_ADD_DATA_TYPE);
        addClickListeners(BTN_ADD_INTERFACE);
        addClickListeners(BTN_ADD_FILE_SERVER);
        addClickListeners(BTN_DELETE_AUX);
        addClickListeners("btn_test");
        // Each listener is added only when its control exists on this form. A missing control is
        // skipped without error.
        BasedataEdit dsTypeEdit = this.getView().getControl("datasource_type");
        if (dsTypeEdit != null) {
            dsTypeEdit.addBeforeF7SelectListener(this);
        }
        // The archive and auxiliary tab containers both report tab switches to this plugin.
        Tab archiveTab = this.getControl(ARCHIVE_TAB_KEY);
        if (archiveTab != null) {
            archiveTab.addTabSelectListener(this);
        }
        Tab auxTab = this.getControl(AUX_TAB_KEY);
        if (auxTab != null) {
            auxTab.addTabSelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // Click events whose source is not a form control are ignored.
        if (!(src instanceof Control)) return;

        String key = ((Control) src).getKey();
        if (BTN_SIGNATURE_PREVIEW.equals(key)) {
            handleSignaturePreview();
        } else if (BTN_ADD_EXTRACTION_RULES.equals(key)) {
            handleAddExtractionRule();
        } else if (BTN_ADD_EXTRACTION_RULES_2.equals(key)) {
            handleAddExtractionRule2();
        } else if (BTN_COPY_DATA_TYPE.equals(key)) {
            handleCopyDataType();
        } else if (BTN_DELETE_DATA_TYPE.equals(key)) {
            handleDeleteDataType();
        } else if (BTN_ADD_DATA_TYPE.equals(key)) {
            handleAddDataType();
        } else if (BTN_ADD_INTERFACE.equals(key)) {
            handleAddAuxDataSource();
        } else if (BTN_ADD_FILE_SERVER.equals(key)) {
            handleAddAuxFileServer();
        } else if (BTN_DELETE_AUX.equals(key)) {
            handleDeleteAuxTab();
        } else if ("btn_test".equals(key)) {
            handleTestButton();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing id parameter means a new record. Any non-null value is passed on as the key of
        // the record to load.
        Object pkId = this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_ID);
        if (pkId == null) {
            // 新建：按未选择认证方式初始化认证界面
            applyAuthMode(null);
            return;
        }
        loadFromTarget(pkId);
    }

    private void preloadInTreeEntryForNew() {
        IDataModel model = getModel();
        // 按 number 查询数据源类型
        QFilter qFilter = new QFilter(TARGET_FIELD_NUMBER, "=", "2");
        // Looks up the data source type whose number is "2". If none exists, the method returns
        // before clearing, so the current input-tree rows are kept.
        DynamicObject dstype = BusinessDataServiceHelper.loadSingle(
                "eafc_im_dstype", qFilter.toArray());
        if (dstype == null) return;

        // Rows are cleared first so the rows built from the type replace the current ones instead
        // of adding to them.
        model.deleteEntryData(FORM_TREE_ENTRY_IN);
        initInTreeEntryFromDstype(model, dstype);
        getView().updateView(FORM_TREE_ENTRY_IN);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // An empty or missing change set ends handling here. That is before any branch and before
        // the dirty-flag tracking at the end.
        if (e.getChangeSet() == null || e.getChangeSet().length == 0) return;

        if (AUTH_METHOD_RADIO_GROUP.equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // A null radio value returns here and leaves the auth layout as it was. This early
            // return also skips the dirty-flag tracking at the end of the method.
            if (newValue == null) return;
            String val = newValue.toString();
            if (VALUE_OAUTH2.equals(val)) {
                applyAuthMode(RADIO_OAUTH2);
            } else if (VALUE_CUSTOM_TOKEN.equals(val)) {
                applyAuthMode(RADIO_CUSTOM_TOKEN);
            } else {
                applyAuthMode(null);
            }
        } else if (FIELD_SECOND_AUTH.equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Only Boolean TRUE or the text "true" count as checked. Null, false and any other
            // value switch second auth off.
            boolean checked = Boolean.TRUE.equals(newValue) ||
                    "true".equals(String.valueOf(newValue));
            applySecondAuth(checked);
        } else if ("main_file_archive_way".equals(name) || "attachment_archive_way".equals(name)) {
            updateArchiveVisibility();
        } else if (FIELD_CONTENT_NAME.equals(name)) {
            // 内容名称变更 → 同步当前归档 Tab 名称
            Object newValue = e.getChangeSet()[0].getNewValue();
            syncCurrentArchiveTabName(newValue);
        } else if (FIELD_RESP_FIELD.equals(name)) {
            // Only the first change in the set is used. Its row index, old value and new value
            // tell the rule sync which response-tree row was renamed.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            syncRulesByRespFieldChange(rowIndex,
                    e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getNewValue(),
                    RESP_TREE_ENTRY, FIELD_RESP_FIELD,
                    RULE_EXTRACT_ENTRY, RULE_FIELD, RULE_TRANSFORM);
        } else if (FIELD_RESP_FIELD_2.equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            syncRulesByRespFieldChange(rowIndex,
                    e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getNewValue(),
                    RESP_TREE_ENTRY_2, FIELD_RESP_FIELD_2,
                    RULE_EXTRACT_ENTRY_2, RULE_FIELD_2, RULE_TRANSFORM_2);
        } else if ("content_type".equals(name)) {
            // 内容类型变更 → 按内容类型初始化出参分录
            Object newVal = e.getChangeSet()[0].getNewValue();
            // Any value that is not a DynamicObject, including null, is passed on as null.
            initOutEntryByContentType(newVal instanceof DynamicObject ? (DynamicObject) newVal : null);
        } else if ("file_server_type".equals(name)) {
            Object newVal = e.getChangeSet()[0].getNewValue();
            // Null becomes an empty string, so the callee never gets null; the interface-type and
            // grant-type branches below follow the same rule.
            applyFileServerType(newVal != null ? newVal.toString() : "");
        } else if ("interface_type".equals(name)) {
            // 辅助数据源：接口类型变更 → 切换请求方式/SOAP 必录
            Object newVal = e.getChangeSet()[0].getNewValue();
            applyAuxDsInterfaceType(newVal != null ? newVal.toString() : "");
        } else if ("auth_interface_type".equals(name)) {
            // 主字段：认证信息 - 接口类型 → 切换请求方式/SOAP 必录
            Object newVal = e.getChangeSet()[0].getNewValue();
            applyAuthInterfaceTypeMustInput(newVal != null ? newVal.toString() : "");
        } else if ("list_interface_type".equals(name)) {
            // 主字段：列表查询 - 接口类型 → 切换请求方式/SOAP 必录
            Object newVal = e.getChangeSet()[0].getNewValue();
            applyListInterfaceTypeMustInput(newVal != null ? newVal.toString() : "");
        } else if ("grant_type".equals(name)) {
            // 授权模式变更 → 按授权模式初始化 OAuth2 参数
            Object newVal = e.getChangeSet()[0].getNewValue();
            String grantType = (newVal != null) ? newVal.toString() : "";
            initOAuth2EntryByGrantType(grantType);
        } else if (FIELD_STARTUP_SIGNATURE.equals(name)) {
            // 启动签名开关 → 切换签名字段必录
            Object newVal = e.getChangeSet()[0].getNewValue();
            // Same rule as for second auth: null or anything but true or "true" disables the
            // signature fields' must-input.
            boolean enabled = Boolean.TRUE.equals(newVal) || "true".equals(String.valueOf(newVal));
            applySignatureMustInput(enabled);
        } else if ("list_cfg_in_field_type".equals(name)) {
            handleInFieldTypeChanged(e);
        } else if ("arc_cfg_out_field_type".equals(name)) {
            handleOutFieldTypeChanged(e);
        } else if ("list_cfg_in_field".equals(name)) {
            handleInFieldNameChanged(e);
        } else if ("arc_cfg_out_ds_field".equals(name)) {
            handleOutFieldNameChanged(e);
        } else if ("list_default_value".equals(name)) {
            recalculateValueSources();
        }

        // 辅助数据源/文件服务器 —— 任意字段变更时打脏标记（仅在辅助配置步骤时追踪）
        // 排除联动触发的缓存加载 / 测试结果字段（不算用户编辑行为）
        if ("datasource_type".equals(name)) handleAuxDsTypePreset(e);
        // Dirty flags are stored per auxiliary tab under CACHE_AUX_DIRTY_PREFIX plus this cached
        // tab key.
        String auxCurrentTab = (String) getPageCache().get(CACHE_AUX_CURRENT_TAB);
        Tab guideTab = this.getControl(GUIDE_CONTENT_KEY);
        // The step is read from the guide container's selected tab, so a missing guide control
        // means no tracking.
        boolean inAuxStep = guideTab != null && TAB_AUX.equals(guideTab.getCurrentTab());
        // Marks the current auxiliary tab dirty only when four things hold: the guide is on the
        // auxiliary step, no programmatic change is in progress, a current auxiliary tab is
        // recorded, and the field is not one of the two test-result fields. An empty current-tab
        // key is skipped, so no flag is ever stored under the bare prefix.
        if (inAuxStep && !suppressAuxDirtyFlag && auxCurrentTab != null && !auxCurrentTab.isEmpty()
                && !"ds_test_result".equals(name) && !"fs_test_result".equals(name)) {
            // The value is stored as the text "true", since the page cache holds strings.
            getPageCache().put(CACHE_AUX_DIRTY_PREFIX + auxCurrentTab, "true");
        }
    }

}

package kd.eafc.syset.formplugin;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.base.service.integrate.fs.FileSystem;
import kd.eafc.base.service.integrate.fs.FileSystemFactory;
import kd.eafc.base.service.integrate.fs.FileSystemService;
import kd.eafc.base.util.TreeMappingTransformer;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.ConnectorAuthTokenService;
import kd.eafc.common.util.StringUtil;

/**
 * Edit form for a connector record of eafc_im_system. It handles button clicks, field changes,
 * archive and auxiliary tab switches, and the F7 selection of datasource_type.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EditConnectorFormPlugin.class);

    private static final String TARGET_ENTITY = "eafc_im_system";

    private static final String DS_ENTITY = "eafc_im_ds";

    private static final String FS_ENTITY = "eafc_im_fs";

    /** 鉴权数据源类型 ID */
    // Type id of the auth data source. Together with group, it selects one eafc_im_ds record per
    // connector.
    /**
     * The eafc_im_dstype value that marks the authentication data source in the lookups below.
     */
    /** 认证数据源 基础资料ID */
    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;

    /** 列表数据源类型 ID */
    // Type id of the list data source, used in the same way as DS_TYPE_AUTH_ID.
    /**
     * 杂项获取数据源的数据源类型 ID
     */
    /** 清单数据源 基础资料ID */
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
        String counterStr = getPageCache().get(CACHE_UNSAVED_COUNTER);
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
     * 当前辅助 Tab 加载期间屏蔽各字段 dataChange 的脏标记；避免赋值副作用触发误标。
     */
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

    /** 认证数据源必填字段 */
    private static final String[] AUTH_DS_REQUIRED_FIELDS = {"auth_datasource_number", "auth_datasource_name",
            "auth_interface_type", "auth_request_method"};

    /** 认证 WebService 必填字段 */
    private static final String[] AUTH_WS_REQUIRED_FIELDS = {"auth_soap_protocol", "auth_namespace", "auth_method_name",
            "auth_soap_action"};

    private static final String AUTH_IFACE_TYPE_WEBSERVICE = "2";

    /** 列表数据源必填字段（非条件判断） */
    private static final String[] LIST_DS_REQUIRED_FIELDS = {"list_datasource_number", "list_datasource_name",
            "list_interface_type", "list_request_method"};

    /** 列表数据源 Web Service 条件必填字段 */
    private static final String[] LIST_WS_REQUIRED_FIELDS = {"list_soap_protocol", "list_namespace", "list_method_name",
            "list_soap_action"};

    /**
     * The DS group is required on every data-source tab; the HTTP or SOAP group is added according
     * to interface_type.
     */
    private static final String[] AUX_DS_REQUIRED_FIELDS = {"datasource_number", "datasource_name", "datasource_type",
            "interface_type", "request_address"};

    private static final String[] AUX_HTTP_REQUIRED_FIELDS = {"request_method"};

    private static final String[] AUX_WS_REQUIRED_FIELDS = {"soap_protocol", "namespace", "method_name", "soap_action"};

    private static final String[] FS_REQUIRED_FIELDS = {"file_server_number", "file_server_name", "file_server_type"};

    /** 文件服务器公用连接字段 */
    private static final String[] FS_CONN_REQUIRED_FIELDS = {"connection_cfg_ip", "connection_cfg_port",
            "connection_cfg_login_user", "connection_cfg_password"};

    private static final String[] OAUTH2_FIELDS = {"grant_type"};

    private static final String[] CUSTOM_TOKEN_FIELDS = {"cus_token_interface", "cus_token_request_method",
            "cus_token_second_auth"};

    private static final String REQUEST_PARAMS_TAB = "request_params_tab";

    private static final String RESPONSE_EXTRACT_TAB = "response_extract_tab";

    private static final String FIELD_SECOND_AUTH = "cus_token_second_auth";

    /**
     * All three are shown or hidden together, but only token_second_interface is ever made
     * mandatory.
     */
    private static final String[] SECOND_AUTH_FIELDS = {"token_second_interface", "advconap8", "advconap131"};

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

    private static final String FIELD_SEQ = "seq";

    private static final String DS_ENTRY_PARENT_ID = "req_parententryid";

    private static final String SECOND_TREE_ENTRY = "second_treeentryentity";

    private static final String SIGNATURE_ENTRY = "signature_entryentity";

    private static final String RESP_TREE_ENTRY = "resp_treeentryentity";

    private static final String DS_ENTRY_OUT = "eafc_entryentity_out";

    private static final String DS_ENTRY_OUT_PARENT_ID = "resp_parententryid";

    private static final String RESP_TREE_ENTRY_2 = "resp_treeentryentity2";

    private static final String BTN_SIGNATURE_PREVIEW = "signature_string_preview";

    private static final String FIELD_SIGNATURE_ALGORITHM = "signature_algorithm";

    private static final String FIELD_SIGNATURE_KEY = "signature_key";

    private static final String FIELD_SIGNATURE_RESULT = "signature_result";

    private static final String FIELD_STARTUP_SIGNATURE = "startup_signature";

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

    private static final String FIELD_RESP_FIELD = "resp_field";

    private static final String BTN_ADD_EXTRACTION_RULES_2 = "btn_add_extraction_rules2";

    private static final String BTN_COPY_DATA_TYPE = "btn_copy_data_type";

    private static final String BTN_DELETE_DATA_TYPE = "btn_delete_data_type";

    private static final String BTN_ADD_DATA_TYPE = "btn_add_data_type";

    private static final String CONFIRM_DELETE_CONTENT = "confirm_delete_archive_content";

    private static final String CONFIRM_DELETE_AUX_TAB_PREFIX = "deleteAuxTab_";

    private static final String FIELD_CONTENT_NAME = "content_name";

    private static final String RULE_EXTRACT_ENTRY_2 = "rule_extracte_entryentit2";

    private static final String RULE_FIELD_2 = "rule_extracted_field2";

    private static final String RULE_VARIABLE_2 = "rule_extracted_variable2";

    private static final String RULE_TRANSFORM_2 = "rule_extracted_transform2";

    private static final String CALLBACK_ADD_RULE_2 = "callback_add_extraction_rule2";

    private static final String FIELD_RESP_FIELD_2 = "resp_field2";

    private static final String CONTENT_ENTITY = "eafc_im_content";

    private static final String ARCHIVE_TAB_KEY = "tabap1";

    private static final String ARCHIVE_TAB_PLACEHOLDER = "tabpageap8";

    private static final String ARCHIVE_RIGHT_TAB = "tabap2";

    private static final String ARCHIVE_DYN_TAB_PREFIX = "archive_dyn_tab_";

    private static final String FORM_TREE_ENTRY_IN = "in_treeentryentity";

    private static final String DS_HEADER_ENTRY = "fpy_entryentity_header";

    private static final String FORM_LIST_HEADER_ENTRY = "list_head_entryentity";

    private static final String CONTENT_TREE_ENTRY_OUT = "eafc_entryentity";

    private static final String CONTENT_ENTRY_PARENT_ID = "parententryid";

    private static final String FORM_TREE_ENTRY_OUT = "out_treeentryentity";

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
        String auxCurrentTab = getPageCache().get(CACHE_AUX_CURRENT_TAB);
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

    private void handleAuxDsTypePreset(PropertyChangedArgs e) {
        String currentTab = getPageCache().get("__auxCurrentTab");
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
            DynamicObject src = inRows.get(i);
            DynamicObject dst = formRows.get(indexes[i]);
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
        boolean isWs = hasAuth && AUTH_IFACE_TYPE_WEBSERVICE.equals(safeString(this.getModel().getValue("auth_interface_type")));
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
        boolean isWs = hasAuth && AUTH_IFACE_TYPE_WEBSERVICE.equals(interfaceType);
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
            DynamicObject dst = formRows.get(indexes[i]);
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
        // The card and auxiliary-tab fills above are not user edits either.
        this.getModel().setDataChanged(false);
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
        String existing = getPageCache().get("__auxDynTabs");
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
        String dynTabs = getPageCache().get("__auxDynTabs");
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

    /**
     * 在 {@code tabap} 上为每条文件服务器记录追加一个动态页签，并把记录数据缓存到 pageCache。
     */
    private void loadAuxFsRecords(Object mainPk) {
        // Without the tabap control nothing is loaded or cached.
        kd.bos.form.container.Tab mainAuxTab = this.getControl("tabap");
        if (mainAuxTab == null) {
            return;
        }
        DynamicObject[] fsRecords = BusinessDataServiceHelper.load(
                "eafc_im_fs", buildAuxFsSelectFields(),
                new QFilter[]{new QFilter("group", "=", mainPk)});
        // With no records, no tabs are added and __auxDynTabs stays unchanged.
        if (fsRecords == null || fsRecords.length == 0) {
            return;
        }

        List<java.util.Map<String, Object>> tabItems = new ArrayList<>(fsRecords.length);
        StringBuilder dynTabs = new StringBuilder();
        for (DynamicObject fsObj : fsRecords) {
            Object fsId = fsObj.getPkValue();
            // tabSelected routes on the "aux_fs_" prefix, so this tab is handled as a file-server
            // tab.
            String tabKey = "aux_fs_" + fsId;
            String name = fsObj.getString("name");
            TabPageAp tabPage = new TabPageAp();
            tabPage.setKey(tabKey);
            // A null name becomes an empty string before it is cut to a 14-character limit.
            tabPage.setName(new LocaleString(truncateTabName(name == null ? "" : name, 14)));
            tabItems.add(tabPage.createControl());

            JSONObject fsData = new JSONObject();
            for (java.util.Map.Entry<String, String> e : AUX_FS_FIELD_MAPPING.entrySet()) {
                fsData.put(e.getKey(), readEntityValue(fsObj, e.getValue()));
            }
            JSONObject fsEntries = new JSONObject();
            // The entity entry eafc_entryentity is cached under the form entry key
            // connection_entryentity, because the restore looks it up by that key.
            fsEntries.put("connection_entryentity",
                    buildFlatEntryArray(fsObj, "eafc_entryentity", FS_CONN_FIELD_MAPPING));
            // This uses the same "__entries__" layout as saveAuxTabData, so loaded and edited tabs
            // restore through one path.
            fsData.put("__entries__", fsEntries);
            // The key is "aux_fs_data_" plus the tab key, e.g. record id 1001 gives
            // "aux_fs_data_aux_fs_1001". This is the key saveAuxTabData and restoreAuxTabDataInner
            // use.
            this.getPageCache().put("aux_fs_data_" + tabKey, fsData.toJSONString());
            this.getPageCache().put("aux_fs_id_" + tabKey, String.valueOf(fsId));

            if (dynTabs.length() > 0) {
                dynTabs.append(',');
            }
            dynTabs.append(tabKey);
        }
        mainAuxTab.addControls(tabItems);
        // The file-server keys are added to any keys already recorded, so tabs added earlier stay
        // listed.
        appendDynTabKeys(dynTabs.toString());
    }

    /**
     * 追加动态页签 key（pageCache 累积，逗号分隔）。
     */
    private void appendDynTabKeys(String newKeys) {
        // Empty input leaves the cache unchanged, so initAuxRightTabVisibility still sees no
        // dynamic tabs.
        if (newKeys == null || newKeys.isEmpty()) {
            return;
        }
        String existing = this.getPageCache().get("__auxDynTabs");
        // The new keys are appended rather than overwritten, e.g. "aux_ds_1" plus
        // "aux_fs_7,aux_fs_8" gives "aux_ds_1,aux_fs_7,aux_fs_8".
        String merged = (existing == null || existing.isEmpty()) ? newKeys : existing + "," + newKeys;
        this.getPageCache().put("__auxDynTabs", merged);
    }

    /**
     * 读实体字段值：DynamicObject 取 pkValue；读取失败返回 null。
     */
    private Object readEntityValue(DynamicObject record, String entityField) {
        try {
            Object v = record.get(entityField);
            // Reference values are reduced to their primary key, so the cached JSON holds only
            // plain values.
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            return v;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * 拼接数据源记录加载所需的字段列表（主字段 + 三个分录）。
     */
    private String buildAuxDsSelectFields() {
        List<String> fields = new ArrayList<>(32);
        fields.add("id");
        fields.add("eafc_im_dstype");
        for (String f : AUX_DS_FIELD_MAPPING.values()) {
            // Several form fields may map to the same entity field, and a duplicate is skipped.
            // The entry columns below are not de-duplicated.
            if (!fields.contains(f)) {
                fields.add(f);
            }
        }
        for (String f : DS_HEADER_FIELD_MAPPING.values()) {
            // Entry columns are prefixed with their entry key so that the load also returns the
            // entry rows.
            fields.add("fpy_entryentity_header." + f);
        }
        for (String f : DS_IN_FIELD_MAPPING.values()) {
            fields.add("eafc_entryentity_in." + f);
        }
        // The parent-id column is not in the mapping, so it is added by name; buildTreeEntryArray
        // reads it as pid.
        fields.add("eafc_entryentity_in.req_parententryid");
        for (String f : DS_OUT_FIELD_MAPPING.values()) {
            fields.add("eafc_entryentity_out." + f);
        }
        fields.add("eafc_entryentity_out.resp_parententryid");
        return String.join(",", fields);
    }

    /**
     * 拼接文件服务器记录加载所需的字段列表（主字段 + 连接分录）。
     */
    private String buildAuxFsSelectFields() {
        List<String> fields = new ArrayList<>(16);
        fields.add("id");
        for (String f : AUX_FS_FIELD_MAPPING.values()) {
            if (!fields.contains(f)) {
                fields.add(f);
            }
        }
        for (String f : FS_CONN_FIELD_MAPPING.values()) {
            fields.add("eafc_entryentity." + f);
        }
        return String.join(",", fields);
    }

    /**
     * 把实体分录按映射转换为表单列的 JSON 数组。
     */
    private JSONArray buildFlatEntryArray(DynamicObject record, String entryKey, Map<String, String> mapping) {
        JSONArray arr = new JSONArray();
        try {
            DynamicObjectCollection rows = record.getDynamicObjectCollection(entryKey);
            if (rows == null || rows.isEmpty()) {
                return arr;
            }
            for (DynamicObject row : rows) {
                JSONObject jo = new JSONObject();
                for (Map.Entry<String, String> e : mapping.entrySet()) {
                    String formCol = e.getKey();
                    String entityCol = e.getValue();
                    jo.put(formCol, readEntityValue(row, entityCol));
                }
                arr.add(jo);
            }
        } catch (Exception ignore) {
        }
        return arr;
    }

    /**
     * 同 {@link #buildFlatEntryArray}，另带行 id 与父行 id（pid）。
     */
    private JSONArray buildTreeEntryArray(DynamicObject record, String entryKey, String parentIdField,
                                          Map<String, String> mapping) {
        JSONArray arr = new JSONArray();
        try {
            DynamicObjectCollection rows = record.getDynamicObjectCollection(entryKey);
            if (rows == null || rows.isEmpty()) {
                return arr;
            }
            for (DynamicObject row : rows) {
                JSONObject jo = new JSONObject();
                // id is the row's primary key and pid is read from parentIdField. Together they
                // keep the tree structure when the rows are restored.
                jo.put("id", row.getPkValue());
                jo.put("pid", readEntityValue(row, parentIdField));
                for (Map.Entry<String, String> e : mapping.entrySet()) {
                    String formCol = e.getKey();
                    String entityCol = e.getValue();
                    jo.put(formCol, readEntityValue(row, entityCol));
                }
                arr.add(jo);
            }
        } catch (Exception ignore) {
        }
        return arr;
    }

    /**
     * 没有辅助动态页签时隐藏右侧页签 tabap3。
     */
    private void initAuxRightTabVisibility() {
        String cached = this.getPageCache().get("__auxDynTabs");
        if (cached == null || cached.isEmpty()) {
            // This only hides the tab; it is never shown again here.
            this.getView().setVisible(Boolean.FALSE, "tabap3");
        }
    }

    /**
     * 基于 eafc_im_content 记录动态生成二级 Tab（档案内容多卡片），回显第一个卡片内容并默认激活。
     */
    private void buildArchiveContentTabs(Object connectorId) {
        if (connectorId == null) {
            this.getView().setVisible(Boolean.FALSE, "tabap2");
            return;
        }
        kd.bos.form.container.Tab contentCardTab = this.getControl("tabap1");
        // If tabap1 is missing the method returns without hiding anything.
        if (contentCardTab == null) {
            return;
        }
        // Cards are sorted by number, so the first card shown and activated has the lowest number.
        DynamicObjectCollection contents = QueryServiceHelper.query(
                "eafc_im_content",
                "id, name, number",
                new QFilter[]{new QFilter("group", "=", connectorId)},
                "number");
        // With no content records both tabap2 and tabpageap8 are hidden.
        if (contents == null || contents.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "tabap2");
            this.getView().setVisible(Boolean.FALSE, "tabpageap8");
            return;
        }

        List<java.util.Map<String, Object>> items = new ArrayList<>(contents.size());
        Object firstId = null;
        String firstTabKey = null;
        for (DynamicObject c : contents) {
            String id = c.getString("id");
            String name = c.getString("name");
            String tabKey = "archive_dyn_tab_" + id;
            TabPageAp tabPage = new TabPageAp();
            tabPage.setKey(tabKey);
            tabPage.setName(new kd.bos.dataentity.entity.LocaleString(
                    truncateTabName(name, 14)));
            items.add(tabPage.createControl());
            if (firstId == null) {
                firstId = id;
                firstTabKey = tabKey;
            }
        }
        contentCardTab.addControls(items);
        // 隐藏 tabpageap8，显示 tabap2
        this.getView().setVisible(Boolean.FALSE, "tabpageap8");
        this.getView().setVisible(Boolean.TRUE, "tabap2");
        // contents is non-empty at this point, so firstTabKey is always set.
        if (firstTabKey != null) {
            contentCardTab.activeTab(firstTabKey);
            // The current id is cached before the fields are filled, so the next tabSelected can
            // compare against it.
            this.getPageCache().put("__currentContentId", String.valueOf(firstId));
            populateContentFields(firstId);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (tabKey == null) {
            return;
        }
        // 档案内容卡片 Tab 切换：先保存未保存卡片的数据，必填校验不通过则切回原卡片
        if (tabKey.startsWith("archive_dyn_tab_")) {
            String currentContentId = this.getPageCache().get("__currentContentId");
            // Saving and validating happen only when the current card is unsaved and a different
            // card is picked.
            if (isUnsavedContentId(currentContentId)
                    && !tabKey.equals("archive_dyn_tab_" + currentContentId)) {
                saveUnsavedContentTabData(currentContentId);
                // On a failed check the form returns to the unsaved card, and __currentContentId
                // keeps its old value because the block below is skipped.
                if (!validateContentRequiredFields()) {
                    kd.bos.form.container.Tab contentCardTab = this.getControl("tabap1");
                    if (contentCardTab != null) {
                        contentCardTab.activeTab("archive_dyn_tab_" + currentContentId);
                    }
                    return;
                }
            }
        }
        if (tabKey.startsWith("archive_dyn_tab_")) {
            // For the bare key "archive_dyn_tab_" the id is empty and nothing changes.
            String contentId = tabKey.substring("archive_dyn_tab_".length());
            if (contentId.isEmpty()) {
                return;
            }
            this.getPageCache().put("__currentContentId", contentId);
            populateContentFields(contentId);
            return;
        }
        // 辅助面板动态 Tab 切换
        if (tabKey.startsWith("aux_ds_") || tabKey.startsWith("aux_fs_")) {
            // This is null on the first aux tab selection, so nothing is saved or validated before
            // the first restore.
            String prevTabKey = this.getPageCache().get("__auxCurrentTab");
            if (prevTabKey != null && !prevTabKey.equals(tabKey)) {
                if (prevTabKey.startsWith("aux_ds_")) {
                    saveAuxTabData(prevTabKey);
                    // On a failed check the previous tab is re-activated and the method returns
                    // before handleAuxTabSelected runs, so __auxCurrentTab still names the
                    // previous tab.
                    if (!validateAuxDsRequiredFields()) {
                        kd.bos.form.container.Tab auxTab = this.getControl("tabap");
                        if (auxTab != null) {
                            auxTab.activeTab(prevTabKey);
                        }
                        return;
                    }
                } else if (prevTabKey.startsWith("aux_fs_")) {
                    saveAuxTabData(prevTabKey);
                    if (!validateAuxFsRequiredFields()) {
                        kd.bos.form.container.Tab auxTab = this.getControl("tabap");
                        if (auxTab != null) {
                            auxTab.activeTab(prevTabKey);
                        }
                        return;
                    }
                }
            }
            handleAuxTabSelected(tabKey);
        }
    }

    private void handleAuxTabSelected(String newTabKey) {
        // 1) 保存旧 Tab 数据至 pageCache
        String prevTabKey = this.getPageCache().get("__auxCurrentTab");
        if (prevTabKey != null && !prevTabKey.isEmpty() && !prevTabKey.equals(newTabKey)) {
            saveAuxTabData(prevTabKey);
        }

        // 2) 从缓存恢复新 Tab 数据到主字段 + entry
        restoreAuxTabData(newTabKey);

        // 3) 右侧 Tab 联动
        updateAuxRightTabVisibility(newTabKey);

        // 4) 更新当前 Tab 记录（恢复期间不打脏标记，已有的脏标记保留到保存）
        this.getPageCache().put("__auxCurrentTab", newTabKey);

        // 5) 必填校验 + 可见性联动（DS 与 FS 路径互斥）
        if (newTabKey.startsWith("aux_ds_")) {
            // DS fields become required first. The interface type then picks the HTTP or SOAP
            // fields, and the file-server fields are released.
            setMustInput(true, AUX_DS_REQUIRED_FIELDS);
            String ifaceType = safeString(this.getModel().getValue("interface_type"));
            applyAuxDsInterfaceType(ifaceType);
            setMustInput(false, FS_REQUIRED_FIELDS);
            setMustInput(false, FS_CONN_REQUIRED_FIELDS);
        } else if (newTabKey.startsWith("aux_fs_")) {
            setMustInput(false, AUX_DS_REQUIRED_FIELDS);
            setMustInput(false, AUX_HTTP_REQUIRED_FIELDS);
            setMustInput(false, AUX_WS_REQUIRED_FIELDS);
            setMustInput(true, FS_REQUIRED_FIELDS);
            String fsType = safeString(this.getModel().getValue("file_server_type"));
            applyFileServerType(fsType);
        }
    }

    /**
     * 辅助面板 Tab 切换联动：数据源页签显示基本信息/入参/出参页签，文件服务器页签只显示文件服务器页签。
     */
    private void updateAuxRightTabVisibility(String tabKey) {
        kd.bos.form.IFormView view = this.getView();
        if (tabKey == null) {
            return;
        }
        if (tabKey.startsWith("aux_ds_")) {
            view.setVisible(Boolean.TRUE, "baseinfo_tab", "input_parameter_info_tab", "out_parameter_info_tab");
            view.setVisible(Boolean.FALSE, "file_server_tab");
        } else if (tabKey.startsWith("aux_fs_")) {
            view.setVisible(Boolean.TRUE, "file_server_tab");
            view.setVisible(Boolean.FALSE, "baseinfo_tab", "input_parameter_info_tab", "out_parameter_info_tab");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object src = evt.getSource();
        if (!(src instanceof kd.bos.form.field.BasedataEdit)) {
            return;
        }
        String fieldKey = ((kd.bos.form.field.BasedataEdit) src).getKey();
        if ("datasource_type".equals(fieldKey)) {
            // The data-source type lookup offers only records numbered "3", "4" or "5".
            evt.addCustomQFilter(new QFilter("number",
                    "in", new String[]{"3", "4", "5"}));
        }
    }

    // ----------------- 多辅助数据源 Tab 隔离缓存 (pageCache) -----------------

    /**
     * 把主字段 + entry 的当前值序列化为 JSON 落入 pageCache。
     */
    private void saveAuxTabData(String tabKey) {
        IDataModel model = this.getModel();
        JSONObject data = new JSONObject();
        String cacheKey;
        if (tabKey.startsWith("aux_ds_")) {
            for (String key : AUX_DS_FIELD_MAPPING.keySet()) {
                data.put(key, readAuxField(model, key));
            }
            // datasource_type is cached as its primary key, so the JSON holds a plain value and
            // not an entity.
            Object dsTypeVal = model.getValue("datasource_type");
            if (dsTypeVal instanceof DynamicObject) {
                data.put("datasource_type", ((DynamicObject) dsTypeVal).getPkValue());
            }
            // entry 分录
            JSONObject entries = new JSONObject();
            entries.put("treeentryentity",
                    serializeEntryRows(model, "treeentryentity", DS_HEADER_ENTRY_COLS, false));
            entries.put("request_treeentryentity",
                    serializeEntryRows(model, "request_treeentryentity", DS_REQUEST_ENTRY_COLS, true));
            entries.put("response_treeentryentity2",
                    serializeEntryRows(model, "response_treeentryentity2", DS_RESPONSE_ENTRY_COLS, true));
            data.put("__entries__", entries);
            // The cache key repeats the prefix, e.g. a tab key of "aux_ds_12" gives
            // "aux_ds_data_aux_ds_12"; restoreAuxTabDataInner builds the same key.
            cacheKey = "aux_ds_data_" + tabKey;
        } else if (tabKey.startsWith("aux_fs_")) {
            for (String key : AUX_FS_FIELD_MAPPING.keySet()) {
                data.put(key, readAuxField(model, key));
            }
            JSONObject entries = new JSONObject();
            entries.put("connection_entryentity",
                    serializeEntryRows(model, "connection_entryentity", FS_CONN_ENTRY_COLS, false));
            data.put("__entries__", entries);
            cacheKey = "aux_fs_data_" + tabKey;
        } else {
            return;
        }
        this.getPageCache().put(cacheKey, data.toJSONString());
    }

    /**
     * 从 pageCache 恢复数据到主字段 + entry。
     * <p>恢复期间置 {@link #suppressAuxDirtyFlag}={@code true}：由 setValue/deleteEntryData/
     * batchCreateNewEntryRow 等触发的 dataChange 不计入 {@code __auxDirty_<tab>}。
     */
    private void restoreAuxTabData(String tabKey) {
        // Set before the restore and cleared in finally, so an exception inside the restore cannot
        // leave dirty tracking switched off for later user edits.
        this.suppressAuxDirtyFlag = true;
        try {
            restoreAuxTabDataInner(tabKey);
        } finally {
            this.suppressAuxDirtyFlag = false;
        }
    }

    private void restoreAuxTabDataInner(String tabKey) {
        IDataModel model = this.getModel();
        kd.bos.form.IFormView view = this.getView();
        String[] mainFields;
        String[] clearEntries;
        String cacheKey;
        if (tabKey.startsWith("aux_ds_")) {
            mainFields = DS_CLEAR_FIELDS;
            clearEntries = DS_CLEAR_ENTRIES;
            cacheKey = "aux_ds_data_" + tabKey;
        } else if (tabKey.startsWith("aux_fs_")) {
            mainFields = FS_CLEAR_FIELDS;
            clearEntries = FS_CLEAR_ENTRIES;
            cacheKey = "aux_fs_data_" + tabKey;
        } else {
            return;
        }

        String cached = this.getPageCache().get(cacheKey);
        // A missing or empty cache entry gives null data, so every main field is set to null and
        // every entry is emptied.
        JSONObject data = (cached != null && !cached.isEmpty()) ? JSONObject.parseObject(cached) : null;

        // 主字段：回显或清空
        for (String key : mainFields) {
            // A key absent from the cached JSON is also set to null, so no value from the
            // previously shown tab stays on screen.
            Object v = (data == null) ? null : data.get(key);
            trySetValue(model, key, v);
            view.updateView(key);
        }

        // entry：回显或清空
        if (data == null) {
            for (String entryKey : clearEntries) {
                // Each entry is deleted in its own try, so a failure on one entry still lets the
                // others be cleared.
                try {
                    model.deleteEntryData(entryKey);
                } catch (Exception ignore) {
                }
            }
            if (tabKey.startsWith("aux_fs_")) {
                // With no cached data applyFileServerType is not called, so these file-server
                // controls are hidden here.
                view.setVisible(Boolean.FALSE, "advconap1", "advconap5", "file_server_mount_point");
            }
        } else {
            JSONObject entries = data.getJSONObject("__entries__");
            if (tabKey.startsWith("aux_ds_")) {
                restoreEntryRows(model, "treeentryentity", DS_HEADER_ENTRY_COLS, false,
                        entries == null ? null : entries.getJSONArray("treeentryentity"));
                restoreEntryRows(model, "request_treeentryentity", DS_REQUEST_ENTRY_COLS, true,
                        entries == null ? null : entries.getJSONArray("request_treeentryentity"));
                restoreEntryRows(model, "response_treeentryentity2", DS_RESPONSE_ENTRY_COLS, true,
                        entries == null ? null : entries.getJSONArray("response_treeentryentity2"));
                // entry 恢复之后，根据 interface_type 再应用一次可见性
                Object dsIfaceType = model.getValue("interface_type");
                applyAuxDsInterfaceType(dsIfaceType != null ? dsIfaceType.toString() : "");
            } else if (tabKey.startsWith("aux_fs_")) {
                restoreEntryRows(model, "connection_entryentity", FS_CONN_ENTRY_COLS, false,
                        entries == null ? null : entries.getJSONArray("connection_entryentity"));
                // 回显 entry 后按 file_server_type 重新应用控件可见性
                Object fsType = model.getValue("file_server_type");
                applyFileServerType(fsType != null ? fsType.toString() : "");
            }
        }
    }

    /**
     * 辅助面板 interface_type 联动："1" → 仅 request_method；"2" → SOAP 4 字段；
     * 其他 → 全隐藏。在切 Tab 回显后复用。
     */
    private void applyAuxDsInterfaceType(String interfaceType) {
        kd.bos.form.IFormView view = this.getView();
        // The type is compared as a string: "1" shows request_method and "2" shows the four SOAP
        // fields.
        if ("1".equals(interfaceType)) {
            view.setVisible(true, "request_method");
            view.setVisible(false, "soap_protocol", "namespace", "method_name", "soap_action");
            setMustInput(true, AUX_HTTP_REQUIRED_FIELDS);
            setMustInput(false, AUX_WS_REQUIRED_FIELDS);
        } else if ("2".equals(interfaceType)) {
            view.setVisible(false, "request_method");
            view.setVisible(true, "soap_protocol", "namespace", "method_name", "soap_action");
            setMustInput(false, AUX_HTTP_REQUIRED_FIELDS);
            setMustInput(true, AUX_WS_REQUIRED_FIELDS);
        } else {
            view.setVisible(false,
                    "request_method", "soap_protocol", "namespace", "method_name", "soap_action");
            setMustInput(false, AUX_HTTP_REQUIRED_FIELDS);
            setMustInput(false, AUX_WS_REQUIRED_FIELDS);
        }
    }

    /**
     * 把 entry 每行序列化成 JSONObject 数组；tree=true 时包含 id/pid。
     * DynamicObject 类型的值只保存 pkValue。
     */
    private JSONArray serializeEntryRows(IDataModel model, String entryKey,
                                         String[] cols, boolean tree) {
        JSONArray arr = new JSONArray();
        try {
            DynamicObjectCollection rows = model.getEntryEntity(entryKey);
            if (rows == null || rows.isEmpty()) {
                return arr;
            }
            for (DynamicObject row : rows) {
                JSONObject jo = new JSONObject();
                if (tree) {
                    // Tree entries take id and pid from the row's own "id" and "pid" columns,
                    // matching what restoreEntryRows writes back.
                    jo.put("id", row.get("id"));
                    jo.put("pid", row.get("pid"));
                }
                for (String col : cols) {
                    try {
                        Object v = row.get(col);
                        if (v instanceof DynamicObject) {
                            jo.put(col, ((DynamicObject) v).getPkValue());
                        } else {
                            jo.put(col, v);
                        }
                    } catch (Exception ignore) {
                    }
                }
                arr.add(jo);
            }
        } catch (Exception ignore) {
        }
        return arr;
    }

    /**
     * 清空旧 entry 并按 JSONArray 重建行；tree=true 时回填 id/pid。
     */
    private void restoreEntryRows(IDataModel model, String entryKey, String[] cols,
                                  boolean tree, JSONArray arr) {
        try {
            // Old rows are deleted first, so the restored rows replace the previous tab's rows
            // instead of being added after them.
            model.deleteEntryData(entryKey);
            if (arr == null || arr.isEmpty()) {
                this.getView().updateView(entryKey);
                return;
            }
            // Element i of the array fills the row at idx[i], so a row keeps its position in the
            // cached array.
            int[] idx = model.batchCreateNewEntryRow(entryKey, arr.size());
            DynamicObjectCollection rows = model.getEntryEntity(entryKey);
            for (int i = 0; i < arr.size(); i++) {
                JSONObject jo = arr.getJSONObject(i);
                // A null element leaves its newly created row blank, but the row still stays in
                // the entry.
                if (jo == null) continue;
                DynamicObject dst = rows.get(idx[i]);
                // id and pid are written back for tree entries, so parent and child links from the
                // cached rows survive the rebuild.
                if (tree) {
                    Object id = jo.get("id");
                    Object pid = jo.get("pid");
                    if (id != null) {
                        try { dst.set("id", id); } catch (Exception ignore) {}
                    }
                    if (pid != null) {
                        try { dst.set("pid", pid); } catch (Exception ignore) {}
                    }
                }
                for (String col : cols) {
                    try {
                        dst.set(col, jo.get(col));
                    } catch (Exception ignore) {
                    }
                }
            }
            this.getView().updateView(entryKey);
        } catch (Exception ignore) {
        }
    }

    /**
     * 读主字段值：BasedataEdit 返回 DynamicObject，取 pkValue 便于序列化；其他控件直接返回。
     */
    private Object readAuxField(IDataModel model, String key) {
        try {
            Object v = model.getValue(key);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            return v;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * 从缓存的数据源类型值中取主键：数字原样返回，JSONObject 取 id，空值返回 null，其他取字符串。
     */
    private Object extractDsTypePk(Object raw) {
        // For example 5 gives 5, {"id":""} gives null, "" gives null and "x" gives "x".
        if (raw == null) {
            return null;
        }
        if (raw instanceof Number) {
            return raw;
        }
        if (raw instanceof JSONObject) {
            Object id = ((JSONObject) raw).get("id");
            return (id != null && !id.toString().isEmpty()) ? id : null;
        }
        String s = raw.toString();
        if (s.isEmpty()) {
            return null;
        }
        return s;
    }


    /**
     * A null id returns before the must-input rules are applied. So does a content record that no
     * longer loads. Only the two branches that fill the form go on to reapply the list data source
     * must-input rules.
     */
    private void populateContentFields(Object contentId) {
        if (contentId == null) {
            return;
        }
        // 未保存的内容：从缓存还原页签数据，不查询数据库
        if (isUnsavedContentId(contentId.toString())) {
            restoreUnsavedContentTabData(contentId.toString());
        } else {
            DynamicObject content = BusinessDataServiceHelper.loadSingle(
                    contentId, "eafc_im_content");
            if (content == null) {
                return;
            }
            populateContentFieldsFromObject(content);
        }
        // 动态设置列表数据源页签必填字段
        applyListDsMustInput();
    }

    /**
     * 根据当前是否关联到内容、列表接口类型，动态设置列表数据源页签字段必填属性。
     */
    private void applyListDsMustInput() {
        // An empty cached id counts as no content, the same as a missing one.
        String currentContentId = getPageCache().get("__currentContentId");
        boolean hasContent = currentContentId != null && !currentContentId.isEmpty();
        // 关联上内容编码后，核心配置全部必填
        setMustInput(hasContent, LIST_DS_REQUIRED_FIELDS);
        // 列表接口类型为 Web Service 且已关联内容编码时，WS 字段必填
        String listIfaceType = safeString(getModel().getValue("list_interface_type"));
        // Interface type "2" means Web Service. Its fields are required only when content is also
        // linked; otherwise they are cleared back to optional.
        boolean isListWs = hasContent && "2".equals(listIfaceType);
        setMustInput(isListWs, LIST_WS_REQUIRED_FIELDS);
    }

    private void populateContentFieldsFromObject(DynamicObject content) {
        IDataModel model = getModel();
        trySetValue(model, "content_code",           content.getString("number"));
        trySetValue(model, "content_name",           content.get("name"));
        // 内容类型（F7）
        DynamicObject businessType = content.getDynamicObject("eafc_business_type");
        // F7 fields are set by primary key. A missing reference writes null, which clears any
        // value left over from a previous content.
        trySetValue(model, "content_type",           businessType == null ? null : businessType.getPkValue());
        trySetValue(model, "content_desc",           content.getString("eafc_desc"));
        trySetValue(model, "enable_status_feedback", content.get("fpy_push_status"));
        // 主文件归档方式
        trySetValue(model, "main_file_archive_way",  content.getString("eafc_file_archivetype"));
        // 主文件打印模板（F7）
        DynamicObject printTpl = content.getDynamicObject("eafc_printtpl_new");
        trySetValue(model, "print_template",         printTpl == null ? null : printTpl.getPkValue());
        // 主文件文件服务器（F7）
        DynamicObject mainFs = content.getDynamicObject("eafc_fs");
        trySetValue(model, "main_file_server",       mainFs == null ? null : mainFs.getPkValue());
        // 附件归档方式
        trySetValue(model, "attachment_archive_way", content.getString("eafc_append_archivetype"));
        // 附件文件服务器（F7）
        DynamicObject attachFs = content.getDynamicObject("eafc_append_fs");
        trySetValue(model, "attachment_server",      attachFs == null ? null : attachFs.getPkValue());
        // 启用加密机归档
        trySetValue(model, "enable_encryption",      content.get("fpy_encryption"));

        // Refresh each field set above so the view shows the new model values.
        IFormView view = getView();
        view.updateView("content_code");
        view.updateView("content_name");
        view.updateView("content_type");
        view.updateView("content_desc");
        view.updateView("enable_status_feedback");
        view.updateView("main_file_archive_way");
        view.updateView("print_template");
        view.updateView("main_file_server");
        view.updateView("attachment_archive_way");
        view.updateView("attachment_server");
        view.updateView("enable_encryption");

        // 归档相关字段联动可见性
        updateArchiveVisibility();
        // 加载内容的出参配置
        loadOutEntryFromContent(content);
        // 加载列表数据源的入参与 Header 子表
        String connectorId = getPageCache().get("__editingId");
        if (connectorId != null && !connectorId.isEmpty()) {
            loadListDsEntries(Long.parseLong(connectorId));
        }
    }

    /**
     * 根据连接器ID，加载其关联的列表数据源（eafc_im_dstype=列表数据源类型ID），
     * 并填充入参条目子表与 Header 条目子表。
     *
     * @param mainPk 连接器ID（与eafc_im_ds.group字段对应）
     */
    private void loadListDsEntries(Object mainPk) {
        if (mainPk == null) {
            return;
        }

        // Sixteen is only an initial capacity; the list grows with the mappings.
        List<String> selectFields = new ArrayList<>(16);
        selectFields.add("id");
        for (String dsField : LIST_DS_ENTRY_IN_FIELD_MAPPING.keySet()) {
            selectFields.add("eafc_entryentity_in." + dsField);
        }
        // Parent entry id and seq are needed to rebuild the tree order of the input rows.
        selectFields.add("eafc_entryentity_in.req_parententryid");
        selectFields.add("eafc_entryentity_in.seq");
        // 加载列表数据源 Header 条目子表
        for (String dsField : LIST_DS_HEADER_FIELD_MAPPING.keySet()) {
            selectFields.add("fpy_entryentity_header." + dsField);
        }

        // Selects list-type data sources grouped under this connector.
        DynamicObject[] dsArr = BusinessDataServiceHelper.load(
                "eafc_im_ds",
                String.join(",", selectFields),
                new QFilter[]{
                        new QFilter("group", "=", mainPk),
                        new QFilter("eafc_im_dstype", "=", DS_TYPE_LIST_ID)
                }
        );
        if (dsArr == null || dsArr.length == 0) {
            return;
        }

        // Only the first matching data source is used; any others are ignored.
        DynamicObject ds = dsArr[0];
        loadInEntryFromListDs(ds);
        loadHeaderEntryFromListDs(ds);
    }

    /**
     * 控制归档方式/文件服务器/加密机字段的联动可见性：
     * <pre>
     *  主文件归档方式 = 1(电子档案套件归档)
     *      → 隐藏：主文件打印模板、主文件文件服务器
     *  主文件归档方式 = 2(打印): 显示主文件打印模板
     *  主文件归档方式 = 3(文件服务器): 显示主文件文件服务器
     *  附件归档方式 = 1(电子档案套件归档)
     *      → 隐藏：附件文件服务器
     *  附件归档方式非空且 ≠ 1: 显示附件文件服务器
     *  主文件 或 附件任一 = 1(电子档案套件归档): 显示档案套件加密机归档
     *  主文件 和 附件均 ≠ 1: 隐藏档案套件加密机归档
     * </pre>
     */
    private void updateArchiveVisibility() {
        IFormView view = getView();
        IDataModel model = getModel();

        Object mainWay   = model.getValue("main_file_archive_way");
        Object attachWay = model.getValue("attachment_archive_way");

        // A null way becomes "". With "" for the main way, the print template and main file server
        // are both hidden. With "" for the attachment way, the attachment server stays hidden.
        String mw = mainWay   == null ? "" : mainWay.toString();
        String aw = attachWay == null ? "" : attachWay.toString();

        // 主文件打印模板：仅 way=2 显示
        view.setVisible("2".equals(mw), "print_template");
        // 主文件文件服务器：仅 way=3 显示
        view.setVisible("3".equals(mw), "main_file_server");
        // 附件文件服务器：way 非空且 ≠ 1 才显示
        view.setVisible(!aw.isEmpty() && !"1".equals(aw), "attachment_server");

        // 档案套件加密机归档：仅当主文件 或 附件选择电子档案套件归档时显示
        view.setVisible("1".equals(mw) || "1".equals(aw), "enable_encryption");
    }

    /**
     * 按显示宽度截断页签名称：宽字符（中文等）计 2，其余计 1，
     * 累计宽度 <= maxWeight 时保持原文；一旦超出则截断并追加"…"。
     */
    private String truncateTabName(String name, int maxWeight) {
        // Null and empty names come back unchanged. Example with maxWeight 6 and "AB中文CD": A=1,
        // B=2, 中=4, 文=6, and C would make 7, so the result is "AB中文…". The ellipsis is not counted
        // toward maxWeight. A maxWeight of 0 or less yields "…" alone.
        if (name == null || name.isEmpty()) {
            return name;
        }
        int weight = 0;
        int endIndex = name.length();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // 码点大于 U+2E7F（中文等）计 2，其余计 1
            boolean isWide = c > 0x2E7F;
            int step = isWide ? 2 : 1;
            if (weight + step > maxWeight) {
                endIndex = i;
                break;
            }
            weight += step;
        }
        if (endIndex >= name.length()) {
            return name;
        }
        return name.substring(0, endIndex) + "\u2026";
    }

    /**
     * Failures are logged with the exception message only and not rethrown, so one bad field does
     * not stop the fields after it.
     */
    private void trySetValue(IDataModel model, String key, Object value) {
        try {
            model.setValue(key, value);
        } catch (Exception e) {
            log.error("trySetValue 失败: key={}, value={}, valueType={}, error={}",
                    key, value, value != null ? value.getClass().getSimpleName() : "null", e.getMessage());
        }
    }

    /**
     * Loads the auth-type data source of the connector identified by mainPk and fills the main
     * fields, every entry grid and the auth sub-tab visibility.
     */
    private void loadFromDs(Object mainPk) {
        // 构造 selectProperties：主实体字段 + 各子实体字段（点号路径）
        List<String> selectFields = new ArrayList<>(DS_FIELD_MAPPING.keySet());
        for (String dsField : DS_ENTRY_IN_FIELD_MAPPING.keySet()) {
            selectFields.add("eafc_entryentity_in." + dsField);
        }
        // 入参子表父条目 ID + 序号（用于第一数据页签树形层级还原）
        selectFields.add("eafc_entryentity_in.req_parententryid");
        selectFields.add("eafc_entryentity_in.seq");
        // 第二数据页签树形入参字段（动态二级树形数据容器）
        for (String dsField : SECOND_ENTRY_FIELD_MAPPING.keySet()) {
            selectFields.add("second_treeentryentity." + dsField);
        }
        selectFields.add("second_treeentryentity.pid");
        selectFields.add("second_treeentryentity.seq");
        // 第二数据页签签名加密配置
        for (String dsField : SIGNATURE_ENTRY_FIELD_MAPPING.keySet()) {
            selectFields.add("signature_entryentity." + dsField);
        }
        selectFields.add("signature_entryentity.seq");
        // 第二数据页签出参数据字段（resp_treeentryentity）
        for (String dsField : DS_ENTRY_OUT_FIELD_MAPPING.keySet()) {
            selectFields.add("eafc_entryentity_out." + dsField);
        }
        selectFields.add("eafc_entryentity_out.resp_parententryid");
        selectFields.add("eafc_entryentity_out.seq");
        // 第二数据页签出参数据字段2（resp_treeentryentity2 树形 TreeEntryGrid）
        for (String dsField : RESP_TREE_ENTRY_2_FIELD_MAPPING.keySet()) {
            selectFields.add("resp_treeentryentity2." + dsField);
        }
        selectFields.add("resp_treeentryentity2.pid");
        selectFields.add("resp_treeentryentity2.seq");
        // 第二数据页签规则提取配置（rule_extracte_entryentity，含 seq）
        for (String dsField : RULE_EXTRACT_FIELD_MAPPING.keySet()) {
            selectFields.add("rule_extracte_entryentity." + dsField);
        }
        selectFields.add("rule_extracte_entryentity.seq");
        // 第二数据页签返回值规则提取配置（rule_extracte_entryentit2，含 seq）
        for (String dsField : RULE_EXTRACT_FIELD_MAPPING_2.keySet()) {
            selectFields.add("rule_extracte_entryentit2." + dsField);
        }
        selectFields.add("rule_extracte_entryentit2.seq");

        // Only the first auth data source found is used.
        DynamicObject[] dsArr = BusinessDataServiceHelper.load(
                "eafc_im_ds",
                String.join(",", selectFields),
                new QFilter[]{
                        new QFilter("group", "=", mainPk),
                        new QFilter("eafc_im_dstype", "=", DS_TYPE_AUTH_ID)
                }
        );
        if (dsArr == null || dsArr.length == 0) {
            return;
        }

        DynamicObject ds = dsArr[0];
        IDataModel model = getModel();

        // 主实体字段回填
        for (Map.Entry<String, String> entry : DS_FIELD_MAPPING.entrySet()) {
            String dsField = entry.getKey();
            String formField = entry.getValue();
            model.setValue(formField, ds.get(dsField));
        }

        // 动态树形入参子实体回填（第一数据页签 TreeEntryGrid：first_treeentryentity ↔ eafc_entryentity_in）
        loadFirstEntryFromDs(ds);

        // 第二数据页签 - 动态二级树形数据容器
        loadSecondEntryFromDs(ds);

        // 第二数据页签 - 签名加密配置
        loadSignatureEntryFromDs(ds);

        // 第二数据页签 - 第一出参数据（resp_treeentryentity ↔ eafc_entryentity_out）
        loadRespEntryFromDs(ds);

        // 第二数据页签 - 第二出参数据（resp_treeentryentity2）
        loadRespTree2FromDs(ds);

        // 第二数据页签 - 规则提取配置（rule_extracte_entryentity）
        loadRuleExtractFromDs(ds);

        // 第二数据页签 - 返回值规则提取配置（rule_extracte_entryentit2）
        loadRuleExtractFromDs2(ds);

        // 根据已保存的认证方式设置鉴权子标签页可见性
        Object authMethodVal = model.getValue("auth_method_radio_group");
        String authMethod = authMethodVal == null ? null : authMethodVal.toString();
        if ("oAuth2".equals(authMethod)) {
            applyAuthModeVisibility("radio_oauth2");
        } else if ("customToken".equals(authMethod)) {
            applyAuthModeVisibility("radio_custom_token");
        } else {
            applyAuthModeVisibility(null);
        }

        // 记录加载后的鉴权配置快照
        getPageCache().put("__authSnapshot", captureAuthSnapshot());
    }

    /**
     * 从数据源数据集填充到"第一数据页签-动态入参树形数据容器"（first_treeentryentity），
     * 基于字段映射反向写入。
     *
     * @param ds 数据源对象
     */
    private void loadFirstEntryFromDs(DynamicObject ds) {
        IDataModel model = getModel();
        // Clearing first makes a reload replace the rows instead of appending to them. When the
        // source has no rows, the grid is left empty.
        model.deleteEntryData("first_treeentryentity");
        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("eafc_entryentity_in");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }
        // Row i of the source maps to rowIndexes[i], which keeps the source order.
        int[] rowIndexes = model.batchCreateNewEntryRow("first_treeentryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("first_treeentryentity");
        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);
            // 还原原始 id
            Object srcId = src.get("id");
            if (srcId != null) {
                // The source id is kept because pid values refer to parent rows by their source
                // ids. New ids would break the tree links.
                dst.set("id", srcId);
            }
            // 父条目 ID 还原层级（req_parententryid → pid）
            dst.set("pid", src.get("req_parententryid"));
            // 基于字段映射填充剩余字段
            for (Map.Entry<String, String> entry : DS_ENTRY_IN_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    // Each field is copied on its own. A field that fails to set is skipped
                    // silently, and the rest of the row is still copied.
                    dst.set(formField, src.get(dsField));
                } catch (Exception ignored) {
                    // 赋值失败的字段跳过
                }
            }
        }
        getView().updateView("first_treeentryentity");
    }

    /**
     * 从数据源填充"第二数据页签-动态出参数据容器"（resp_treeentryentity），
     * 基于 DS_ENTRY_OUT_FIELD_MAPPING 字段映射反向写入子表。
     */
    private void loadRespEntryFromDs(DynamicObject ds) {
        IDataModel model = getModel();
        // Same clear-then-fill pattern as the first entry. Here the parent link comes from
        // resp_parententryid.
        model.deleteEntryData("resp_treeentryentity");
        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("eafc_entryentity_out");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }
        int[] rowIndexes = model.batchCreateNewEntryRow("resp_treeentryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("resp_treeentryentity");
        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);
            Object srcId = src.get("id");
            if (srcId != null) {
                dst.set("id", srcId);
            }
            // 父条目 ID 还原层级（resp_parententryid → pid）
            dst.set("pid", src.get("resp_parententryid"));
            for (Map.Entry<String, String> entry : DS_ENTRY_OUT_FIELD_MAPPING.entrySet()) {
                try {
                    dst.set(entry.getValue(), src.get(entry.getKey()));
                } catch (Exception ignored) {
                    // 赋值失败的字段跳过
                }
            }
        }
        getView().updateView("resp_treeentryentity");
    }

    /**
     * 从数据源填充"第二数据页签-动态出参树形数据容器 2"（resp_treeentryentity2），
     * 按数据源子实体 resp_treeentryentity2 的 pid 还原树形层级。
     */
    private void loadRespTree2FromDs(DynamicObject ds) {
        IDataModel model = getModel();
        // Same clear-then-fill pattern. The source entity already stores the parent as pid.
        model.deleteEntryData("resp_treeentryentity2");
        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("resp_treeentryentity2");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }
        int[] rowIndexes = model.batchCreateNewEntryRow("resp_treeentryentity2", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("resp_treeentryentity2");
        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);
            Object srcId = src.get("id");
            if (srcId != null) {
                dst.set("id", srcId);
            }
            // 父条目 ID 还原层级（pid → pid）
            dst.set("pid", src.get("pid"));
            for (Map.Entry<String, String> entry : RESP_TREE_ENTRY_2_FIELD_MAPPING.entrySet()) {
                try {
                    dst.set(entry.getValue(), src.get(entry.getKey()));
                } catch (Exception ignored) {
                    // 赋值失败的字段跳过
                }
            }
        }
        getView().updateView("resp_treeentryentity2");
    }

    /**
     * 从数据源填充"第二数据页签-动态二级树形数据容器"（second_treeentryentity），
     * 按 pid 还原父子层级关系。
     */
    private void loadSecondEntryFromDs(DynamicObject ds) {
        IDataModel model = getModel();
        // Same clear-then-fill pattern, keyed by pid.
        model.deleteEntryData("second_treeentryentity");
        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("second_treeentryentity");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }
        // 批量创建行，并还原原始 id
        int[] rowIndexes = model.batchCreateNewEntryRow("second_treeentryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("second_treeentryentity");
        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);
            Object srcId = src.get("id");
            if (srcId != null) {
                dst.set("id", srcId);
            }
            // 基于 pid 还原层级
            dst.set("pid", src.get("pid"));
            for (Map.Entry<String, String> entry : SECOND_ENTRY_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dst.set(formField, src.get(dsField));
                } catch (Exception ignored) {
                    // 赋值失败的字段跳过
                }
            }
        }
        getView().updateView("second_treeentryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only FormOperate sources are handled; other sources keep their default behaviour.
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // 保存：取消默认操作，改由 saveToTarget() 处理
        if ("btn_save".equals(operateKey)) {
            // The default save is cancelled, so saveToTarget is the only save path.
            args.setCancel(true);
            saveToTarget();
            return;
        }

        // ── 入参配置结构预览 ──────────
        if ("preview_input_param_config_structure".equals(operateKey)) {
            args.setCancel(true);
            previewInputParamStructure();
            return;
        }

        // ── 入参配置树：展开/收缩全部 ─────────────
        if ("expand_all".equals(operateKey) || "collapse_all".equals(operateKey)) {
            args.setCancel(true);
            TreeEntryGrid treeGrid = getView().getControl("in_treeentryentity");
            if (treeGrid != null) {
                // true collapses every node and false expands them.
                treeGrid.setCollapse("collapse_all".equals(operateKey));
            }
            return;
        }

        // ── 出参配置结构预览 ─────────────
        if ("preview_out_param_config_structure".equals(operateKey)) {
            args.setCancel(true);
            previewOutputParamStructure();
            return;
        }

        // ── 出参配置树形预览 ─────────────
        if ("preview_out_param_config_tree".equals(operateKey)) {
            args.setCancel(true);
            previewOutputParamStructure2();
            return;
        }

        // ── 标记数据主体 ────────────
        if ("mark_data_main_body".equals(operateKey)) {
            args.setCancel(true);
            markOutMainBody();
            return;
        }

        // ── 出参配置树：展开/收缩全部（TreeEntryGrid） ─────────────
        if ("expand_all_out".equals(operateKey) || "collapse_all_out".equals(operateKey)) {
            args.setCancel(true);
            TreeEntryGrid outTreeGrid = getView().getControl("out_treeentryentity");
            if (outTreeGrid != null) {
                outTreeGrid.setCollapse("collapse_all_out".equals(operateKey));
            }
            return;
        }

        // insertentry4：入参配置树添加子节点，仅对象类型允许添加
        if ("insertentry4".equals(operateKey)) {
            EntryGrid grid = getView().getControl("in_treeentryentity");
            int[] selectedRows = grid == null ? null : grid.getSelectRows();
            if (selectedRows == null || selectedRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择一行数据。", "EditConnectorFormPlugin_81", "eafc-syset", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection rows = getModel().getEntryEntity("in_treeentryentity");
            // A selected index beyond the current rows cancels the operation without a message.
            if (rows == null || selectedRows[0] >= rows.size()) {
                args.setCancel(true);
                return;
            }
            String fieldType = safeString(rows.get(selectedRows[0]).get("list_cfg_in_field_type"));
            // safeString lets a missing type count as not "object", so the insert is refused.
            if (!"object".equals(fieldType)) {
                getView().showTipNotification(ResManager.loadKDString("只有对象类型才允许添加子节点。", "EditConnectorFormPlugin_82", "eafc-syset", new Object[0]));
                args.setCancel(true);
            }
            return;
        }

        // insertentry5：出参配置树添加子节点，仅对象类型允许添加
        if ("insertentry5".equals(operateKey)) {
            EntryGrid outGrid = getView().getControl("out_treeentryentity");
            int[] outSelectedRows = outGrid == null ? null : outGrid.getSelectRows();
            if (outSelectedRows == null || outSelectedRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择一行数据。", "EditConnectorFormPlugin_88", "eafc-syset", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection outRows = getModel().getEntryEntity("out_treeentryentity");
            if (outRows == null || outSelectedRows[0] >= outRows.size()) {
                args.setCancel(true);
                return;
            }
            String outFieldType = safeString(outRows.get(outSelectedRows[0]).get("arc_cfg_out_field_type"));
            if (!"object".equals(outFieldType)) {
                getView().showTipNotification(ResManager.loadKDString("只有对象类型才允许添加子节点。", "EditConnectorFormPlugin_89", "eafc-syset", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one tip is shown per save
     * attempt. A null editingId means a new record; otherwise it must parse as a long for the
     * uniqueness query at the end.
     */
    private boolean validateForSave(String editingId) {
        IDataModel model = this.getModel();

        // safeString trims, so a value of only spaces counts as empty, and the trimmed number is
        // what gets checked for uniqueness.
        String number = safeString(model.getValue("system_number"));
        String name = safeString(model.getValue("system_name"));

        // 必填校验
        if (number.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请填写系统编码。", "EditConnectorFormPlugin_3", "eafc-syset", new Object[0]));
            return false;
        }
        if (name.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请填写系统名称。", "EditConnectorFormPlugin_4", "eafc-syset", new Object[0]));
            return false;
        }

        String serviceAddress = safeString(model.getValue("service_address"));
        if (serviceAddress.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请填写服务器地址。", "EditConnectorFormPlugin_16", "eafc-syset", new Object[0]));
            return false;
        }

        String protocol = safeString(model.getValue("transmission_protocol"));
        if (protocol.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择传输协议。", "EditConnectorFormPlugin_17", "eafc-syset", new Object[0]));
            return false;
        }

        // 授权配置 必填校验（仅在选择了授权方式时才校验）
        String authMethod = safeString(model.getValue("auth_method_radio_group"));
        // Only the exact value "no_auth" skips this block. An empty or unset auth method still
        // makes every authorization field below required.
        if (!"no_auth".equals(authMethod)) {
            String authDsNumber = safeString(model.getValue("auth_datasource_number"));
            if (authDsNumber.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请填写授权数据源编码。", "EditConnectorFormPlugin_18", "eafc-syset", new Object[0]));
                return false;
            }
            String authDsName = safeString(model.getValue("auth_datasource_name"));
            if (authDsName.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请填写授权数据源名称。", "EditConnectorFormPlugin_19", "eafc-syset", new Object[0]));
                return false;
            }
            String authInterfaceType = safeString(model.getValue("auth_interface_type"));
            if (authInterfaceType.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择授权接口类型。", "EditConnectorFormPlugin_20", "eafc-syset", new Object[0]));
                return false;
            }
            String authRequestMethod = safeString(model.getValue("auth_request_method"));
            if (authRequestMethod.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择授权请求方式。", "EditConnectorFormPlugin_21", "eafc-syset", new Object[0]));
                return false;
            }
            // SOAP 接口类型：校验 SOAP 专有字段
            if (AUTH_IFACE_TYPE_WEBSERVICE.equals(authInterfaceType)) {
                if (safeString(model.getValue("auth_soap_protocol")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择授权SOAP协议。", "EditConnectorFormPlugin_22", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("auth_namespace")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请填写授权命名空间。", "EditConnectorFormPlugin_23", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("auth_method_name")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请填写授权方法名。", "EditConnectorFormPlugin_24", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("auth_soap_action")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请填写授权SOAPAction。", "EditConnectorFormPlugin_56", "eafc-syset", new Object[0]));
                    return false;
                }
            }
            // 授权请求参数至少填写一条
            DynamicObjectCollection firstEntryRows = model.getEntryEntity("first_treeentryentity");
            if (firstEntryRows == null || firstEntryRows.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请至少填写一条授权入参。", "EditConnectorFormPlugin_25", "eafc-syset", new Object[0]));
                return false;
            }
            // 校验授权入参中参数名称和类型不能为空
            for (DynamicObject row : firstEntryRows) {
                if (safeString(row.get("first_parameter_name")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("授权入参：请填写参数名称。", "EditConnectorFormPlugin_68", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(row.get("first_field_type")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("授权入参：请填写参数类型。", "EditConnectorFormPlugin_69", "eafc-syset", new Object[0]));
                    return false;
                }
            }

            // 二次授权启用时，校验二次授权接口和二次授权入参
            Object secondAuthVal = model.getValue("cus_token_second_auth");
            // The checkbox value may arrive as a Boolean or as the text "true"; both are accepted.
            // A null value becomes "null" and counts as unchecked.
            boolean secondAuth = Boolean.TRUE.equals(secondAuthVal) || "true".equals(String.valueOf(secondAuthVal));
            if (secondAuth) {
                if (safeString(model.getValue("token_second_interface")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("二次授权：请填写二次授权接口。", "EditConnectorFormPlugin_77", "eafc-syset", new Object[0]));
                    return false;
                }
                DynamicObjectCollection secondEntryRows = model.getEntryEntity("second_treeentryentity");
                if (secondEntryRows == null || secondEntryRows.isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请至少填写一条二次授权入参。", "EditConnectorFormPlugin_26", "eafc-syset", new Object[0]));
                    return false;
                }
                for (DynamicObject row : secondEntryRows) {
                    if (safeString(row.get("second_parameter_name")).isEmpty()) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("二次授权入参：请填写参数名称。", "EditConnectorFormPlugin_70", "eafc-syset", new Object[0]));
                        return false;
                    }
                    if (safeString(row.get("second_field_type")).isEmpty()) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("二次授权入参：请填写参数类型。", "EditConnectorFormPlugin_71", "eafc-syset", new Object[0]));
                        return false;
                    }
                }
            }

            // 自定义Token模式：校验自定义Token授权配置
            if ("customToken".equals(authMethod)) {
                if (safeString(model.getValue("cus_token_interface")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("自定义Token：请填写授权接口。", "EditConnectorFormPlugin_78", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("cus_token_request_method")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("自定义Token：请选择请求方式。", "EditConnectorFormPlugin_79", "eafc-syset", new Object[0]));
                    return false;
                }
            }
        }

        // 接口签名 必填校验（仅在勾选了接口签名时才校验）
        Object startupSigVal = model.getValue("startup_signature");
        // Same Boolean-or-"true" reading as the second-auth flag above.
        boolean startupSig = Boolean.TRUE.equals(startupSigVal) || "true".equals(String.valueOf(startupSigVal));
        if (startupSig) {
            if (safeString(model.getValue("signature_algorithm")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择签名算法。", "EditConnectorFormPlugin_27", "eafc-syset", new Object[0]));
                return false;
            }
            if (safeString(model.getValue("signature_key")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请填写签名变量名。", "EditConnectorFormPlugin_28", "eafc-syset", new Object[0]));
                return false;
            }
            DynamicObjectCollection sigRows = model.getEntryEntity("signature_entryentity");
            if (sigRows == null || sigRows.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请至少填写一条签名变量。", "EditConnectorFormPlugin_29", "eafc-syset", new Object[0]));
                return false;
            }
            // 校验签名变量中变量名不能为空
            for (DynamicObject row : sigRows) {
                if (safeString(row.get("signature_variable_name")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("签名变量：请填写变量名。", "EditConnectorFormPlugin_72", "eafc-syset", new Object[0]));
                    return false;
                }
            }
        }
        // The archive input configuration is validated only when the page cache holds a non-empty
        // content id. Without one, none of these fields are required.
        String currentContentId = this.getPageCache().get("__currentContentId");
        if (currentContentId != null && !currentContentId.isEmpty()) {
            if (safeString(model.getValue("list_datasource_number")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：请填写数据源编码。", "EditConnectorFormPlugin_38", "eafc-syset", new Object[0]));
                return false;
            }
            if (safeString(model.getValue("list_datasource_name")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：请填写数据源名称。", "EditConnectorFormPlugin_39", "eafc-syset", new Object[0]));
                return false;
            }
            String ifType = safeString(model.getValue("list_interface_type"));
            if (ifType.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：请选择接口类型。", "EditConnectorFormPlugin_40", "eafc-syset", new Object[0]));
                return false;
            }
            if (safeString(model.getValue("list_request_method")).isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：请选择请求方式。", "EditConnectorFormPlugin_41", "eafc-syset", new Object[0]));
                return false;
            }
            // SOAP 接口类型：校验 SOAP 专有字段
            if ("2".equals(ifType)) {
                if (safeString(model.getValue("list_soap_protocol")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请选择SOAP协议。", "EditConnectorFormPlugin_42", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("list_namespace")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写命名空间。", "EditConnectorFormPlugin_43", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("list_method_name")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写方法名。", "EditConnectorFormPlugin_44", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(model.getValue("list_soap_action")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写SOAPAction。", "EditConnectorFormPlugin_45", "eafc-syset", new Object[0]));
                    return false;
                }
            }
            // 必须至少有一条入参配置
            DynamicObjectCollection entryRows = model.getEntryEntity("in_treeentryentity");
            if (entryRows == null || entryRows.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("归档配置-入参配置：至少需要一条入参配置。", "EditConnectorFormPlugin_67", "eafc-syset", new Object[0]));
                return false;
            }
            // 校验每行入参配置
            for (DynamicObject row : entryRows) {
                if (safeString(row.get("list_cfg_in_field")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写入参字段名。", "EditConnectorFormPlugin_73", "eafc-syset", new Object[0]));
                    return false;
                }
                if (safeString(row.get("list_cfg_in_field_type")).isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("归档配置-入参配置：请填写入参字段类型。", "EditConnectorFormPlugin_74", "eafc-syset", new Object[0]));
                    return false;
                }
            }
            // 校验 object/array 类型的子节点：每个 object/array 节点必须至少有一个子节点
            for (DynamicObject row : entryRows) {
                String type = safeString(row.get("list_cfg_in_field_type"));
                if ("object".equals(type) || "array".equals(type)) {
                    Object rowId = row.get("id");
                    // Rows whose id is null or a Long zero are not checked for children.
                    if (rowId != null && !Long.valueOf(0L).equals(rowId)) {
                        boolean hasChild = false;
                        for (DynamicObject childRow : entryRows) {
                            if (rowId.equals(childRow.get("pid"))) {
                                hasChild = true;
                                break;
                            }
                        }
                        if (!hasChild) {
                            this.getView().showTipNotification(
                                ResManager.loadKDString("对象或数组类型必须至少有一条子数据。", "EditConnectorFormPlugin_80", "eafc-syset", new Object[0]));
                            return false;
                        }
                    }
                }
            }
        }

        // 先保存当前附加Tab的数据
        String auxCurrentTab = this.getPageCache().get("__auxCurrentTab");
        // Each dynamic tab is loaded with restoreAuxTabData before its check. The tab open now is
        // therefore written back to the cache first, so its latest edits are validated and can be
        // reloaded afterwards.
        if (auxCurrentTab != null && (auxCurrentTab.startsWith("aux_ds_") || auxCurrentTab.startsWith("aux_fs_"))) {
            saveAuxTabData(auxCurrentTab);
        }
        // 校验所有动态创建的附加Tab数据
        String auxDynVal = this.getPageCache().get("__auxDynTabs");
        if (auxDynVal != null && !auxDynVal.isEmpty()) {
            String[] auxDynArr = auxDynVal.split(",");
            for (String dynTabKey : auxDynArr) {
                // Leading or doubled commas in the tab list produce empty keys, which are skipped.
                if (dynTabKey.isEmpty()) continue;
                if (dynTabKey.startsWith("aux_ds_")) {
                    String json = this.getPageCache().get("aux_ds_data_" + dynTabKey);
                    // A tab with no cached data is skipped and not validated.
                    if (json == null || json.isEmpty()) continue;
                    restoreAuxTabData(dynTabKey);
                    if (!validateAuxDsRequiredFields()) {
                        // On failure the failing tab is activated and the method returns without
                        // the restore step below. The form is left holding that tab's data, so
                        // that tab becomes the current one.
                        Tab auxTab = this.getControl("tabap");
                        if (auxTab != null) auxTab.activeTab(dynTabKey);
                        this.getPageCache().put("__auxCurrentTab", dynTabKey);
                        return false;
                    }
                } else if (dynTabKey.startsWith("aux_fs_")) {
                    String json = this.getPageCache().get("aux_fs_data_" + dynTabKey);
                    if (json == null || json.isEmpty()) continue;
                    restoreAuxTabData(dynTabKey);
                    if (!validateAuxFsRequiredFields()) {
                        Tab auxTab = this.getControl("tabap");
                        if (auxTab != null) auxTab.activeTab(dynTabKey);
                        this.getPageCache().put("__auxCurrentTab", dynTabKey);
                        return false;
                    }
                }
            }
            // 恢复当前Tab数据
            if (auxCurrentTab != null) {
                // Loads the originally open tab back after the loop has overwritten the form with
                // each validated tab's data.
                restoreAuxTabData(auxCurrentTab);
            }
        }

        // 编码唯一性校验
        QFilter[] filters;
        // The uniqueness query runs last, so the database is hit only after every form check has
        // passed. When editing, the record's own id is excluded so that keeping its number does
        // not count as a duplicate.
        if (editingId == null) {
            filters = new QFilter[]{new QFilter("number", "=", number)};
        } else {
            filters = new QFilter[]{
                new QFilter("number", "=", number),
                new QFilter("id", "!=", Long.valueOf(editingId))
            };
        }
        if (QueryServiceHelper.exists("eafc_im_system", filters)) {
            this.getView().showTipNotification(
                String.format(
                    ResManager.loadKDString("系统编码\"%s\"已存在，请更换。", "EditConnectorFormPlugin_5", "eafc-syset", new Object[0]),
                    number
                )
            );
            return false;
        }
        return true;
    }

    /**
     * Never returns null. Null becomes "", and any other value is turned into its text and
     * trimmed.
     */
    private static String safeString(Object v) {
        if (v == null) {
            return "";
        }
        String s = v.toString();
        return s == null ? "" : s.trim();
    }

    /**
     * Returns the trimmed text inside a "{{...}}" wrapper, or "" when the value is not wrapped.
     * For example, " {{ token }} " gives "token", while "token" and "{{}}" both give "". The
     * length check needs at least one character between the braces, so the opening and closing
     * pairs cannot overlap.
     */
    private static String stripBraces(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        String trimmed = s.trim();
        if (trimmed.startsWith("{{") && trimmed.endsWith("}}") && trimmed.length() > 4) {
            return trimmed.substring(2, trimmed.length() - 2).trim();
        }
        return "";
    }

    /**
     * Stamps the current request user as the creator (new records only) and as the modifier.
     */
    private void setAuditFields(DynamicObject obj, boolean isNew) {
        long userId = RequestContext.get().getCurrUserId();
        // 新建时设置创建人
        if (isNew && obj.getDataEntityType().getProperties().containsKey("creator")) {
            obj.set("creator", userId);
        }
        // 设置修改人
        if (obj.getDataEntityType().getProperties().containsKey("modifier")) {
            obj.set("modifier", userId);
        }
    }

    private void saveToTarget() {
        String editingId = this.getPageCache().get("__editingId");
        // Read before the validation, which reloads every auxiliary tab into the form.
        boolean dataChanged = this.getModel().getDataChanged();
        if (!this.validateForSave(editingId)) {
            return;
        }

        // A missing __editingId means nothing has been saved in this session yet. After the first
        // save it is filled, so later saves update the record instead of inserting it again.
        boolean isNew = (editingId == null);

        // 1. 加载或新建目标表
        DynamicObject target;
        if (!isNew) {
            target = BusinessDataServiceHelper.loadSingle(editingId, "eafc_im_system");
            if (target == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("原记录不存在或已删除。", "EditConnectorFormPlugin_1", "eafc-syset", new Object[0]));
                return;
            }
        } else {
            target = BusinessDataServiceHelper.newDynamicObject("eafc_im_system");
        }

        // 2. 变更判定 → enable：新增或数据变更时置为 2；否则保持原值
        if (isNew || dataChanged) {
            // enable is only reset on insert or when the form is dirty, so saving an unchanged
            // form keeps the stored value.
            target.set("enable", STATUS_CONFIGURING);
        }
        // status：固定 C
        target.set("status", "C");
        // 审计字段
        setAuditFields(target, isNew);

        // 4. 基础信息字段（表单字段 → 实体字段，静态映射表）
        IDataModel model = this.getModel();
        for (Map.Entry<String, String> entry : FIELD_MAPPING.entrySet()) {
            String targetField = entry.getKey();
            String formField = entry.getValue();
            // A field the entity or form does not accept is skipped silently, so one bad mapping
            // does not abort the save.
            try {
                target.set(targetField, model.getValue(formField));
            } catch (Exception ignored) {}
        }

        // 5. 先保存主表获取主键，关联实体的保存依赖它
        SaveServiceHelper.save(new DynamicObject[]{target});
        // The related entities below point to the main record through this PK, so the main record
        // must be saved first.
        Object mainPk = target.getPkValue();

        // 6. 判定认证/清单页签是否有变更，并保存关联实体
        boolean authChanged = isAuthChanged(isNew);
        boolean listChanged = isListChanged(isNew);
        boolean contentOk = this.saveRelatedEntities(mainPk, authChanged, listChanged);

        // 7.5 有变更的页签清空测试结果
        if (authChanged) {
            model.setValue("auth_test_result", null);
        }
        if (listChanged) {
            model.setValue("list_test_result", null);
        }

        // 7.6 附属数据源/文件服务测试结果重置
        String auxCurrentTab = this.getPageCache().get("__auxCurrentTab");
        // Only the tab shown now has its result on the form model. Results for the other auxiliary
        // tabs are cleared in their cached JSON during saveAuxDsData and saveAuxFsData.
        if (auxCurrentTab != null && isAuxTabChanged(auxCurrentTab)) {
            if (auxCurrentTab.startsWith("aux_ds_")) {
                model.setValue("ds_test_result", null);
            } else if (auxCurrentTab.startsWith("aux_fs_")) {
                model.setValue("fs_test_result", null);
            }
        }

        // 8. 刷新快照 + 缓存 ID + 重置脏状态
        refreshAllSnapshots();
        if (isNew) {
            this.getPageCache().put("__editingId", String.valueOf(mainPk));
        }
        this.getModel().setDataChanged(false);
        this.getView().returnDataToParent(mainPk);

        // 9. 节点内容保存成功时提示
        if (contentOk) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已配置完成的节点，保存成功。", "EditConnectorFormPlugin_34", "eafc-syset", new Object[0]));
        }
    }

    /**
     * 保存所有关联实体：数据源、清单数据源、节点内容、附属数据源、附属文件服务。
     * authChanged/listChanged：认证/清单页签是否有变更，决定是否重置对应的测试结果。
     * 返回节点内容是否保存成功。
     */
    private boolean saveRelatedEntities(Object mainPk, boolean authChanged, boolean listChanged) {
        // The order is data source, list data source, node content, then auxiliary tabs. Only the
        // node content result reaches the caller.
        saveDsData(mainPk, authChanged);
        saveListDsData(mainPk, listChanged);

        boolean contentOk = saveContentData(mainPk);

        saveAuxiliaryData(mainPk);

        return contentOk;
    }

    // ====================================================================================
    // 附属数据源 / 附属文件服务 —— 保存
    // ====================================================================================

    /** 附属保存总入口：由 saveRelatedEntities 调用 */
    private void saveAuxiliaryData(Object mainPk) {
        saveAuxDsData(mainPk);
        saveAuxFsData(mainPk);
    }

    private void saveAuxDsData(Object mainPk) {
        if (mainPk == null) {
            return;
        }
        // The current tab's on-screen values reach the cache only when saveAuxTabData runs, so it
        // has to run before the cached JSON is read.
        String currentTabKey = this.getPageCache().get("__auxCurrentTab");
        // 先把当前 Tab 的界面数据写入缓存
        if (currentTabKey != null && currentTabKey.startsWith("aux_ds_")) {
            this.saveAuxTabData(currentTabKey);
        }
        String dynTabs = this.getPageCache().get("__auxDynTabs");
        if (dynTabs == null || dynTabs.isEmpty()) {
            return;
        }
        // __auxDynTabs is a comma-separated list of tab keys. The prefix aux_ds_ or aux_fs_
        // decides which save method handles a tab. Empty segments, such as from a trailing comma,
        // are skipped.
        for (String tabKey : dynTabs.split(",")) {
            if (tabKey.isEmpty() || !tabKey.startsWith("aux_ds_")) {
                continue;
            }
            String json = this.getPageCache().get("aux_ds_data_" + tabKey);
            if (json == null || json.isEmpty()) {
                continue;
            }
            JSONObject data = JSONObject.parseObject(json);

            // 判定实体是 INSERT 还是 UPDATE：以 aux_ds_id_{tabKey} 缓存是否有值为准
            String dsIdCache = this.getPageCache().get("aux_ds_id_" + tabKey);
            // Decided from the cache before loading, because loadOrCreateAuxDs falls back to a new
            // object when the id cannot be parsed or loaded.
            boolean dsIsNew = (dsIdCache == null || dsIdCache.isEmpty());

            DynamicObject ds = loadOrCreateAuxDs(tabKey);
            ds.set("group", mainPk);
            // enable 固定为 1
            ds.set("enable", STATUS_ENABLE);

            for (Map.Entry<String, String> entry : AUX_DS_FIELD_MAPPING.entrySet()) {
                String formField = entry.getKey();
                String dsField = entry.getValue();
                try { ds.set(dsField, data.get(formField)); } catch (Exception ignored) {}
            }

            // eafc_test_result 置值：仅当 Tab 有变更时才置 null，未变更保留原测试结果
            if (isAuxTabChanged(tabKey)) {
                ds.set("eafc_test_result", null);
            }

            // 数据源类型：缓存中有 PK 则按 PK 加载；缓存为空且为当前 Tab 时取界面上的值
            Object dsTypePk = extractDsTypePk(data.get("datasource_type"));
            // Only the tab shown now has its values on the form, so the live datasource_type is
            // used only when the cache holds no PK and the tab is the current one.
            if (dsTypePk == null && tabKey.equals(currentTabKey)) {
                Object live = this.getModel().getValue("datasource_type");
                if (live instanceof DynamicObject) {
                    ds.set("eafc_im_dstype", live);
                }
            } else if (dsTypePk != null) {
                // A PK that does not parse as a Long is ignored, and the stored data source type
                // is left as it was.
                try {
                    DynamicObject dsTypeRef = BusinessDataServiceHelper.loadSingle(
                            Long.valueOf(dsTypePk.toString()), "eafc_im_dstype");
                    if (dsTypeRef != null) {
                        ds.set("eafc_im_dstype", dsTypeRef);
                    }
                } catch (Exception ignored) {}
            }

            // 从缓存逐条写入分录，清空 → 按映射新建（树形分录 PK 重新生成）
            JSONObject entries = data.getJSONObject("__entries__");
            // Without an __entries__ object the existing entry rows are kept. The file service
            // save clears them in that case instead.
            if (entries != null) {
                writeAuxFlatEntries(ds, "fpy_entryentity_header", DS_HEADER_FIELD_MAPPING,
                        entries.getJSONArray("treeentryentity"));
                writeAuxTreeEntries(ds, "eafc_entryentity_in", "req_parententryid",
                        DS_IN_FIELD_MAPPING, entries.getJSONArray("request_treeentryentity"));
                writeAuxTreeEntries(ds, "eafc_entryentity_out", "resp_parententryid",
                        DS_OUT_FIELD_MAPPING, entries.getJSONArray("response_treeentryentity2"));
            }

            // 审计字段
            setAuditFields(ds, dsIsNew);

            SaveServiceHelper.save(new DynamicObject[]{ds});
            // 保存后把 PK 写回本次会话缓存
            this.getPageCache().put("aux_ds_id_" + tabKey, String.valueOf(ds.getPkValue()));

            Object dsName = data.get("datasource_name");
            renameAuxTab(tabKey, dsName);

            // Tab 有变更则清空缓存中的测试结果，再写回缓存
            if (isAuxTabChanged(tabKey)) {
                // The cached copy is reset too, so that reopening the tab from cache does not show
                // a stale result.
                data.put("ds_test_result", null);
            }
            this.getPageCache().put("aux_ds_data_" + tabKey, data.toJSONString());
        }
    }

    /** 按 tabKey 从子缓存里的 id 加载实体；无则新建空对象（由调用方附带主表关联字段） */
    private DynamicObject loadOrCreateAuxDs(String tabKey) {
        String idStr = this.getPageCache().get("aux_ds_id_" + tabKey);
        if (idStr != null && !idStr.isEmpty()) {
            try {
                DynamicObject existing = BusinessDataServiceHelper.loadSingle(Long.valueOf(idStr), "eafc_im_ds");
                if (existing != null) {
                    return existing;
                }
            } catch (Exception ignored) {}
        }
        return BusinessDataServiceHelper.newDynamicObject("eafc_im_ds");
    }

    private void saveAuxFsData(Object mainPk) {
        if (mainPk == null) return;
        String currentTabKey = this.getPageCache().get("__auxCurrentTab");
        if (currentTabKey != null && currentTabKey.startsWith("aux_fs_")) {
            this.saveAuxTabData(currentTabKey);
        }
        String dynTabs = this.getPageCache().get("__auxDynTabs");
        if (dynTabs == null || dynTabs.isEmpty()) return;
        for (String tabKey : dynTabs.split(",")) {
            if (tabKey.isEmpty() || !tabKey.startsWith("aux_fs_")) continue;
            String json = this.getPageCache().get("aux_fs_data_" + tabKey);
            if (json == null || json.isEmpty()) continue;
            JSONObject data = JSONObject.parseObject(json);
            // 判定实体是 INSERT 还是 UPDATE：以 aux_fs_id_{tabKey} 缓存为准（同 saveAuxDsData）
            String fsIdCache = this.getPageCache().get("aux_fs_id_" + tabKey);
            boolean fsIsNew = (fsIdCache == null || fsIdCache.isEmpty());
            DynamicObject fs = loadOrCreateAuxFs(tabKey);
            fs.set("group", mainPk);
            // 不写入 enable
            for (Map.Entry<String, String> entry : AUX_FS_FIELD_MAPPING.entrySet()) {
                String formField = entry.getKey();
                String fsField = entry.getValue();
                try { fs.set(fsField, data.get(formField)); } catch (Exception ignored) {}
            }
            // eafc_test_result 置值：仅当 Tab 有变更时才置 null，未变更保留原测试结果
            if (isAuxTabChanged(tabKey)) {
                fs.set("eafc_test_result", null);
            }
            JSONObject entries = data.getJSONObject("__entries__");
            if (entries != null) {
                writeAuxFlatEntries(fs, "eafc_entryentity", FS_CONN_FIELD_MAPPING,
                        entries.getJSONArray("connection_entryentity"));
            } else {
                // Unlike the data source save, a tab with no cached entries leaves the file
                // service with no connection rows.
                fs.getDynamicObjectCollection("eafc_entryentity").clear();
            }
            // 审计字段
            setAuditFields(fs, fsIsNew);

            SaveServiceHelper.save(new DynamicObject[]{fs});
            this.getPageCache().put("aux_fs_id_" + tabKey, String.valueOf(fs.getPkValue()));

            Object fsName = data.get("file_server_name");
            renameAuxTab(tabKey, fsName);

            // Tab 有变更则清空缓存中的测试结果，再写回缓存
            if (isAuxTabChanged(tabKey)) {
                data.put("fs_test_result", null);
            }
            this.getPageCache().put("aux_fs_data_" + tabKey, data.toJSONString());
        }
    }

    private DynamicObject loadOrCreateAuxFs(String tabKey) {
        String idStr = this.getPageCache().get("aux_fs_id_" + tabKey);
        if (idStr != null && !idStr.isEmpty()) {
            try {
                DynamicObject existing = BusinessDataServiceHelper.loadSingle(Long.valueOf(idStr), "eafc_im_fs");
                if (existing != null) {
                    return existing;
                }
            } catch (Exception ignored) {}
        }
        return BusinessDataServiceHelper.newDynamicObject("eafc_im_fs");
    }

    // ====================================================================================
    // 附属写入 helper：从 JSON 缓存 → DynamicObject 分录
    //   - 平铺分录：addNew 逐行映射
    //   - Tree 分录：两轮遍历 —— 第一轮逐行 addNew 并预生成 id + 映射字段，同时记录 oldId→newId；
    //                第二轮按 oldPid 查新 id 回填 parent 字段 + seq
    // ====================================================================================

    private void writeAuxFlatEntries(DynamicObject ds, String entryKey,
                                     Map<String, String> mapping, JSONArray rows) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection(entryKey);
        // Rows are rebuilt from scratch on every save. An empty or missing array leaves the
        // collection empty.
        target.clear();
        if (rows == null || rows.isEmpty()) return;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Null rows are skipped, so the entity may end up with fewer rows than the array.
            if (row == null) continue;
            DynamicObject dst = target.addNew();
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String formCol = entry.getKey();
                String entityCol = entry.getValue();
                try { dst.set(entityCol, row.get(formCol)); } catch (Exception ignored) {}
            }
        }
    }

    private void writeAuxTreeEntries(DynamicObject ds, String entryKey, String parentIdField,
                                     Map<String, String> mapping, JSONArray rows) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection(entryKey);
        target.clear();
        if (rows == null || rows.isEmpty()) return;
        // Sized at twice the row count so that 0.75 load-factor growth never triggers a rehash.
        Map<Object, Long> srcIdToNewPk = new HashMap<>(rows.size() * 2);
        List<DynamicObject> dstRows = new ArrayList<>(rows.size());
        // 第一轮：逐行 addNew，用 DB.genGlobalLongId() 预生成 PK 并映射字段，记录原 id → 新 PK
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row == null) continue;
            DynamicObject dst = target.addNew();
            // PKs are assigned up front so that a child can point to its parent in the second
            // pass, even when the child comes before the parent in the array.
            long newPk = DB.genGlobalLongId();
            try {
                dst.set("id", newPk);
            } catch (Exception ignored) {}
            Object srcId = row.get("id");
            if (srcId != null) {
                // Matching uses equals on the raw JSON values, so a pid only finds its parent if
                // it has the same type as that row's id (e.g. both Long).
                srcIdToNewPk.put(srcId, newPk);
            }
            dstRows.add(dst);
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String formCol = entry.getKey();
                String entityCol = entry.getValue();
                try { dst.set(entityCol, row.get(formCol)); } catch (Exception ignored) {}
            }
        }
        // 第二轮：按 oldPid → newParentPk 回填 parent + seq；查不到（根节点）→ 0
        for (int i = 0; i < dstRows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row == null) continue;
            DynamicObject dst = dstRows.get(i);
            Object srcPid = row.get("pid");
            // A pid that is absent or not among this array's ids makes the row a root (parent 0).
            long parentNewPk = 0L;
            if (srcPid != null && srcIdToNewPk.containsKey(srcPid)) {
                parentNewPk = srcIdToNewPk.get(srcPid);
            }
            try { dst.set(parentIdField, parentNewPk); } catch (Exception ignored) {}
            // seq is 1-based and follows array position, e.g. the third row gets seq 3.
            try { dst.set("seq", i + 1); } catch (Exception ignored) {}
        }
    }

    // ====================================================================================
    // 附属 Tab 重命名：使用 IFormView.updateControlMetadata(key, metadata) API 动态修改 Tab 文本
    // metadata 结构：{"text": {"zh_CN": "name", ...}}
    // ====================================================================================
    @SuppressWarnings({"unchecked"})
    private void renameAuxTab(String tabKey, Object name) {
        // Any failure only leaves the tab caption unchanged. It never interrupts the save that
        // calls this.
        try {
            if (tabKey == null || tabKey.isEmpty()) return;
            String text = extractLocaleText(name);
            // An empty name keeps the tab's existing caption instead of blanking it.
            if (text == null || text.isEmpty()) return;
            String truncated = truncateTabName(text, 14);
            Map<String, Object> meta = new HashMap<>();
            Map<String, Object> textMap = new HashMap<>();
            textMap.put("zh_CN", truncated);
            textMap.put("zh_TW", truncated);
            textMap.put("en_US", truncated);
            // The current language is set as well, so the caption shows the same name in a locale
            // other than the three fixed ones.
            String lang = RequestContext.get().getLang().name();
            if (lang != null && !lang.isEmpty()) {
                textMap.put(lang, truncated);
            }
            meta.put("text", textMap);
            this.getView().updateControlMetadata(tabKey, meta);
        } catch (Exception ignored) {}
    }

    /**
     * 从 multilang text 对象提取当前 locale 的字符串：
     * 优先级：当前 locale → zh_CN → zh_TW → en_US → 任一非空值 → 空串
     * 若传入的不是 Map 则转为字符串后 trim。
     */
    @SuppressWarnings({"rawtypes"})
    private String extractLocaleText(Object value) {
        // A null name gives "", which renameAuxTab treats as nothing to rename.
        if (value == null) return "";
        if (value instanceof Map) {
            Map map = (Map) value;
            String lang = RequestContext.get().getLang().name();
            String[] candidates = {lang, "zh_CN", "zh_TW", "en_US"};
            for (String key : candidates) {
                Object v = map.get(key);
                if (v != null && !v.toString().trim().isEmpty()) {
                    return v.toString().trim();
                }
            }
            // 都没有就返回第一个有值的
            for (Object v : map.values()) {
                if (v != null && !v.toString().trim().isEmpty()) {
                    return v.toString().trim();
                }
            }
            return "";
        }
        return String.valueOf(value).trim();
    }

    /** 从节点输出实体（eafc_entryentity）加载数据到节点内容 Tab 分录 */
    private void loadOutEntryFromContent(DynamicObject content) {
        IDataModel model = this.getModel();
        // Cleared first so that reloading does not append to rows already on the form.
        model.deleteEntryData("out_treeentryentity");

        DynamicObjectCollection contentRows = content.getDynamicObjectCollection("eafc_entryentity");
        if (contentRows == null || contentRows.isEmpty()) {
            // The view is refreshed even when there is nothing to load, so the emptied grid is
            // redrawn.
            this.getView().updateView("out_treeentryentity");
            return;
        }

        int[] rowIndexes = model.batchCreateNewEntryRow("out_treeentryentity", contentRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("out_treeentryentity");

        for (int i = 0; i < contentRows.size(); i++) {
            DynamicObject src = contentRows.get(i);
            // batchCreateNewEntryRow returns the index of each new row, so source row i maps to
            // form row rowIndexes[i].
            DynamicObject dst = formRows.get(rowIndexes[i]);

            Object srcId = src.get("id");
            if (srcId != null) {
                // The stored entry id becomes the form row PK, and pid keeps the stored parent id.
                // writeOutEntryToContent matches on these two to rebuild the tree.
                dst.set("id", srcId);
            }
            dst.set("pid", src.get("parententryid"));

            for (Map.Entry<String, String> entry : CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING.entrySet()) {
                String contentField = entry.getKey();
                String formField = entry.getValue();
                try { dst.set(formField, src.get(contentField)); } catch (Exception ignored) {}
            }
        }

        this.getView().updateView("out_treeentryentity");
        // Node paths are derived from the tree, so they are recomputed only after ids, pids and
        // the view are in place.
        recalculateOutNodePaths();
    }

    /** 从节点内容 Tab 分录序列化保存到节点输出实体（eafc_entryentity） */
    private void writeOutEntryToContent(DynamicObject content) {
        DynamicObjectCollection target = content.getDynamicObjectCollection("eafc_entryentity");
        // Output rows get new PKs on every save, and parents are relinked by matching each form
        // pid against the form row PKs.
        target.clear();

        DynamicObjectCollection formRows = this.getModel().getEntryEntity("out_treeentryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }

        Map<Object, Long> srcPkToNewPk = new HashMap<>(formRows.size() * 2);
        List<DynamicObject> contentRowList = new ArrayList<>(formRows.size());

        for (DynamicObject formRow : formRows) {
            DynamicObject contentRow = target.addNew();
            long newPk = DB.genGlobalLongId();
            contentRow.set("id", newPk);

            Object srcPk = formRow.getPkValue();
            if (srcPk != null) {
                srcPkToNewPk.put(srcPk, newPk);
            }
            contentRowList.add(contentRow);

            for (Map.Entry<String, String> entry : CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING.entrySet()) {
                String contentField = entry.getKey();
                String formField = entry.getValue();
                try { contentRow.set(contentField, formRow.get(formField)); } catch (Exception ignored) {}
            }
        }

        // formRows and contentRowList share indexes, because the first loop adds exactly one
        // content row per form row.
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject contentRow = contentRowList.get(i);
            Object srcPid = formRow.get("pid");
            long parentNewPk = 0L;
            // A pid with no matching form row, or none at all, stores parent 0, which makes the
            // row a root.
            if (srcPid != null && srcPkToNewPk.containsKey(srcPid)) {
                parentNewPk = srcPkToNewPk.get(srcPid);
            }
            contentRow.set("parententryid", parentNewPk);
            contentRow.set("seq", i + 1);
        }
    }

    /** 从清单数据源加载输入参数数据到输入参数 Tab 分录 */
    private void loadInEntryFromListDs(DynamicObject ds) {
        IDataModel model = this.getModel();
        model.deleteEntryData("in_treeentryentity");

        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("eafc_entryentity_in");
        if (dsRows == null || dsRows.isEmpty()) {
            this.getView().updateView("in_treeentryentity");
            return;
        }

        int[] rowIndexes = model.batchCreateNewEntryRow("in_treeentryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("in_treeentryentity");

        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);

            // 保留原始 id，保存时用于维护 parent 引用
            Object srcId = src.get("id");
            if (srcId != null) {
                dst.set("id", srcId);
            }
            dst.set("pid", src.get("req_parententryid"));

            for (Map.Entry<String, String> entry : LIST_DS_ENTRY_IN_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try { dst.set(formField, src.get(dsField)); } catch (Exception ignored) {}
            }
        }
        this.getView().updateView("in_treeentryentity");
        // Paths and value sources depend on the rebuilt tree, so they are recomputed only after it
        // is fully loaded and redrawn.
        recalculateNodePaths(); // 重算节点路径
        recalculateValueSources(); // 重算取值来源
    }

    /** 从输入参数 Tab 分录序列化保存到清单数据源 */
    private void writeInEntryToListDs(DynamicObject ds) {
        // Same two-pass rebuild as writeOutEntryToContent: new PKs for every row, then
        // req_parententryid relinked through the form PKs, with 0 for roots.
        DynamicObjectCollection target = ds.getDynamicObjectCollection("eafc_entryentity_in");
        target.clear();

        DynamicObjectCollection formRows = this.getModel().getEntryEntity("in_treeentryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }

        Map<Object, Long> srcPkToDsPk = new HashMap<>(formRows.size() * 2);
        List<DynamicObject> dsRowList = new ArrayList<>(formRows.size());

        for (DynamicObject formRow : formRows) {
            DynamicObject dsRow = target.addNew();
            long newPk = DB.genGlobalLongId();
            dsRow.set("id", newPk);

            Object srcPk = formRow.getPkValue();
            if (srcPk != null) {
                srcPkToDsPk.put(srcPk, newPk);
            }
            dsRowList.add(dsRow);

            for (Map.Entry<String, String> entry : LIST_DS_ENTRY_IN_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try { dsRow.set(dsField, formRow.get(formField)); } catch (Exception ignored) {}
            }
        }

        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = dsRowList.get(i);
            Object srcPid = formRow.get("pid");
            long parentDsPk = 0L;
            if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                parentDsPk = srcPkToDsPk.get(srcPid);
            }
            dsRow.set("req_parententryid", parentDsPk);
            dsRow.set("seq", i + 1);
        }
    }

    /** 从清单数据源加载表头数据到输出参数表头 Tab 分录 */
    private void loadHeaderEntryFromListDs(DynamicObject ds) {
        IDataModel model = this.getModel();
        // Header rows form a flat list, so no ids or parent links are carried over.
        model.deleteEntryData("list_head_entryentity");

        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("fpy_entryentity_header");
        if (dsRows == null || dsRows.isEmpty()) {
            this.getView().updateView("list_head_entryentity");
            return;
        }

        int[] rowIndexes = model.batchCreateNewEntryRow("list_head_entryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("list_head_entryentity");

        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);

            for (Map.Entry<String, String> entry : LIST_DS_HEADER_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try { dst.set(formField, src.get(dsField)); } catch (Exception ignored) {}
            }
        }
        this.getView().updateView("list_head_entryentity");
    }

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
        trySetContent(content, "enable", STATUS_ENABLE);
        trySetContent(content, "status", "C");

        this.setAuditFields(content, isNewContent);

        this.writeOutEntryToContent(content);

        // The save must come before getPkValue below, because a new record's real id is only used
        // for the tab key and cache after saving.
        SaveServiceHelper.save(new DynamicObject[]{content});

        if (isNewContent) {
            Object realId = content.getPkValue();
            Tab tab = this.getControl("tabap1");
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

        Tab tab = this.getControl("tabap1");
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
            populateContentFields(unsavedId);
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

    // Called after a content record is deleted. It switches to the first remaining content of the
    // connector, ordered by number. If there is none, or the connector id is missing or does not
    // parse, the content fields are cleared and both areas are hidden. The success message is
    // always shown.
    private void activateRemainingContent() {
        String connectorIdStr = this.getPageCache().get("__editingId");
        boolean activated = false;
        if (connectorIdStr != null && !connectorIdStr.isEmpty()) {
            try {
                long connectorId = Long.parseLong(connectorIdStr);
                DynamicObjectCollection remaining = QueryServiceHelper.query("eafc_im_content", "id",
                        new QFilter[]{new QFilter("group", "=", connectorId)}, "number");
                if (remaining != null && !remaining.isEmpty()) {
                    Object firstId = remaining.get(0).getPkValue();
                    String firstTabKey = "archive_dyn_tab_" + firstId;
                    Tab tab = this.getControl("tabap1");
                    if (tab != null) {
                        tab.activeTab(firstTabKey);
                    }

                    // The page cache is updated before populating, so later handlers see the new
                    // current content.
                    this.getPageCache().put("__currentContentId", String.valueOf(firstId));
                    this.populateContentFields(firstId);
                    activated = true;
                }
            } catch (NumberFormatException e) {
            }
        }

        if (!activated) {
            this.clearContentFields();
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabap2"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap8"});
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("归档配置删除成功。", "EditConnectorFormPlugin_35", "eafc-syset", new Object[0]));
    }

    // Failures in setValue are ignored for each field, but every field is still refreshed in the
    // view.
    private void clearContentFields() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        for(String field : CONTENT_CLEAR_FIELDS) {
            try {
                model.setValue(field, null);
            } catch (Exception e) {
            }

            view.updateView(field);
        }

    }

    // Stores the current content fields in the page cache, one JSON entry per content id.
    // Reference values are reduced to their primary key so they can be serialised and set back by
    // id.
    private void saveUnsavedContentTabData(String contentId) {
        IDataModel model = this.getModel();
        JSONObject data = new JSONObject();

        for(String field : CONTENT_CLEAR_FIELDS) {
            Object val = model.getValue(field);
            if (val instanceof DynamicObject) {
                data.put(field, ((DynamicObject)val).getPkValue());
            } else {
                data.put(field, val);
            }
        }

        this.getPageCache().put("content_data_" + contentId, data.toJSONString());
    }

    // Puts back the values stored by saveUnsavedContentTabData. Without a cached entry, the fields
    // are cleared, so values from the previous tab do not carry over.
    private void restoreUnsavedContentTabData(String contentId) {
        String cacheKey = "content_data_" + contentId;
        String cached = this.getPageCache().get(cacheKey);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (cached != null && !cached.isEmpty()) {
            JSONObject data = JSONObject.parseObject(cached);

            for(String field : CONTENT_CLEAR_FIELDS) {
                try {
                    model.setValue(field, data.get(field));
                } catch (Exception e) {
                }

                view.updateView(field);
            }
        } else {
            for(String field : CONTENT_CLEAR_FIELDS) {
                try {
                    model.setValue(field, null);
                } catch (Exception e) {
                }

                view.updateView(field);
            }
        }

        this.updateArchiveVisibility();
        String connectorId = this.getPageCache().get("__editingId");
        if (connectorId != null && !connectorId.isEmpty()) {
            // The list data source is reloaded whenever a tab is restored.
            this.loadListDsEntries(Long.parseLong(connectorId));
        }

    }

    // Copies the current archive configuration and its output tree as a new record under this
    // connector. The order of checks is: a tab must be selected, the connector must be saved, and
    // the content must not be unsaved. The current content is then saved, so the copy is built
    // from the persisted record rather than from the form.
    private void handleCopyDataType() {
        String contentIdStr = this.getPageCache().get("__currentContentId");
        if (contentIdStr != null && !contentIdStr.isEmpty()) {
            String connectorIdStr = this.getPageCache().get("__editingId");
            if (connectorIdStr != null && !connectorIdStr.isEmpty()) {
                if (this.isUnsavedContentId(contentIdStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存当前归档配置后再复制。", "EditConnectorFormPlugin_37", "eafc-syset", new Object[0]));
                } else if (!this.saveContentData(null)) {
                    // saving the current content failed; nothing to copy
                } else {
                    DynamicObject srcContent;
                    try {
                        long contentId = Long.parseLong(contentIdStr);
                        // A non-numeric content id is reported the same way as a deleted record.
                        srcContent = BusinessDataServiceHelper.loadSingle(contentId, "eafc_im_content");
                    } catch (NumberFormatException ignore) {
                        this.getView().showErrorNotification(ResManager.loadKDString("原归档配置不存在或已删除。", "EditConnectorFormPlugin_18", "eafc-syset", new Object[0]));
                        return;
                    }

                    if (srcContent == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("原归档配置不存在或已删除。", "EditConnectorFormPlugin_18", "eafc-syset", new Object[0]));
                    } else {
                        DynamicObject newContent = BusinessDataServiceHelper.newDynamicObject("eafc_im_content");
                        String srcNumber = srcContent.getString("number");
                        // The "_copy" suffix keeps the copy's number from matching the source
                        // number.
                        this.trySetContent(newContent, "number", srcNumber + "_copy");
                        this.trySetContent(newContent, "name", srcContent.get("name"));
                        DynamicObject bt = srcContent.getDynamicObject("eafc_business_type");
                        // Reference fields are set through their *_id columns with the primary
                        // key, so a null reference stays null.
                        this.trySetContent(newContent, "eafc_business_type_id", bt == null ? null : bt.getPkValue());
                        this.trySetContent(newContent, "eafc_desc", srcContent.getString("eafc_desc"));
                        this.trySetContent(newContent, "fpy_push_status", srcContent.get("fpy_push_status"));
                        this.trySetContent(newContent, "eafc_file_archivetype", srcContent.getString("eafc_file_archivetype"));
                        DynamicObject printTpl = srcContent.getDynamicObject("eafc_printtpl_new");
                        this.trySetContent(newContent, "eafc_printtpl_new_id", printTpl == null ? null : printTpl.getPkValue());
                        DynamicObject mainFs = srcContent.getDynamicObject("eafc_fs");
                        this.trySetContent(newContent, "eafc_fs_id", mainFs == null ? null : mainFs.getPkValue());
                        this.trySetContent(newContent, "eafc_append_archivetype", srcContent.getString("eafc_append_archivetype"));
                        DynamicObject appendFs = srcContent.getDynamicObject("eafc_append_fs");
                        this.trySetContent(newContent, "eafc_append_fs_id", appendFs == null ? null : appendFs.getPkValue());
                        this.trySetContent(newContent, "fpy_encryption", srcContent.get("fpy_encryption"));

                        try {
                            // If the connector id does not parse, the copy is saved without a
                            // group.
                            this.trySetContent(newContent, "group_id", Long.parseLong(connectorIdStr));
                        } catch (NumberFormatException e) {
                        }

                        this.copyOutEntry(srcContent, newContent);
                        this.setAuditFields(newContent, true);
                        SaveServiceHelper.save(new DynamicObject[]{newContent});
                        Object newContentId = newContent.getPkValue();
                        // The new tab is added only when the tab control exists, but the success
                        // message is shown either way.
                        Tab tab = this.getControl("tabap1");
                        if (tab != null) {
                            String newName = srcContent.getString("name");
                            String newTabKey = "archive_dyn_tab_" + newContentId;
                            TabPageAp tabPageAp = new TabPageAp();
                            tabPageAp.setKey(newTabKey);
                            tabPageAp.setName(new LocaleString(this.truncateTabName(newName + "_copy", 14)));
                            List<Map<String, Object>> items = new ArrayList(1);
                            items.add(tabPageAp.createControl());
                            tab.addControls(items);
                            tab.activeTab(newTabKey);
                            this.getView().setVisible(Boolean.TRUE, new String[]{"tabap2"});
                            this.getPageCache().put("__currentContentId", String.valueOf(newContentId));
                            this.populateContentFields(newContentId);
                        }

                        this.getView().showSuccessNotification(ResManager.loadKDString("归档配置复制成功。", "EditConnectorFormPlugin_36", "eafc-syset", new Object[0]));
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存连接器后再复制归档配置。", "EditConnectorFormPlugin_17", "eafc-syset", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个归档配置页签后再复制。", "EditConnectorFormPlugin_16", "eafc-syset", new Object[0]));
        }

    }

    // Copies the output tree rows in two passes: the first gives every row a new id and records
    // old id to new id, the second re-points each parent at its copy. The second pass is needed
    // because a parent may come after its child in the list. Example: source rows 10 (parent 0)
    // and 11 (parent 10) become rows X and Y, and Y's parententryid is set to X.
    private void copyOutEntry(DynamicObject srcContent, DynamicObject newContent) {
        DynamicObjectCollection srcRows = srcContent.getDynamicObjectCollection("eafc_entryentity");
        DynamicObjectCollection target = newContent.getDynamicObjectCollection("eafc_entryentity");
        // The new object is expected to be empty, but clearing guarantees the copy holds only the
        // source rows.
        target.clear();
        if (srcRows != null && !srcRows.isEmpty()) {
            Map<Object, Long> oldPkToNewPk = new HashMap(srcRows.size() * 2);
            List<DynamicObject> newRows = new ArrayList(srcRows.size());

            for(DynamicObject srcRow : srcRows) {
                DynamicObject newRow = target.addNew();
                // Ids are generated here rather than on save so that the second pass can use them
                // as parent ids.
                long newPk = DB.genGlobalLongId();
                newRow.set("id", newPk);
                Object oldPk = srcRow.getPkValue();
                if (oldPk != null) {
                    oldPkToNewPk.put(oldPk, newPk);
                }

                newRows.add(newRow);

                // Fields that cannot be set on the new row are skipped one by one, so a single bad
                // field does not stop the rest of the row.
                for(String field : CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING.keySet()) {
                    try {
                        newRow.set(field, srcRow.get(field));
                    } catch (Exception e) {
                    }
                }
            }

            // re-link tree rows to the newly generated parent ids
            for(int i = 0; i < srcRows.size(); ++i) {
                DynamicObject srcRow = srcRows.get(i);
                DynamicObject newRow = newRows.get(i);
                Object oldPid = srcRow.get("parententryid");
                long newPid = 0L;
                // A parent id that is not among the copied rows, including null, becomes 0, which
                // makes the row a root.
                if (oldPid != null && oldPkToNewPk.containsKey(oldPid)) {
                    newPid = oldPkToNewPk.get(oldPid);
                }

                newRow.set("parententryid", newPid);
                // seq is renumbered 1..n in source order, whatever the source seq values were.
                newRow.set("seq", i + 1);
            }

        }
    }

    // Renames the current archive tab in the session language only. An empty name on unsaved
    // content shows the "new" placeholder instead of a blank tab. Text is cut to 14 characters, as
    // for new tabs.
    private void syncCurrentArchiveTabName(Object newValue) {
        String contentIdStr = this.getPageCache().get("__currentContentId");
        if (contentIdStr != null && !contentIdStr.isEmpty()) {
            Tab tab = this.getControl("tabap1");
            if (tab == null) {
                return;
            }

            String tabKey = "archive_dyn_tab_" + contentIdStr;
            String text;
            if ((newValue == null || String.valueOf(newValue).isEmpty()) && this.isUnsavedContentId(contentIdStr)) {
                text = ResManager.loadKDString("新建", "EditConnectorFormPlugin_24", "eafc-syset", new Object[0]);
            } else {
                text = newValue == null ? "" : String.valueOf(newValue);
            }

            String truncated = this.truncateTabName(text, 14);
            String lang = RequestContext.get().getLang().name();
            Map<String, Object> meta = new HashMap();
            Map<String, Object> textMap = new HashMap();
            textMap.put(lang, truncated);
            meta.put("text", textMap);
            this.getView().updateControlMetadata(tabKey, meta);
        }
    }

    // Ignores fields the entity cannot take, so the copy sets whatever the target supports.
    private void trySetContent(DynamicObject obj, String field, Object value) {
        try {
            obj.set(field, value);
        } catch (Exception e) {
        }

    }

    // Turns a reference value into its primary key and returns any other value unchanged.
    private Object toId(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }

    // Saves the auth-type data source of the connector. It creates the record if none exists and
    // otherwise updates the first one found. The load selects every field that is written
    // afterwards, including entry parent and seq columns.
    private void saveDsData(Object mainPk, boolean resetTestResult) {
        List<String> dsFields = new ArrayList(DS_FIELD_MAPPING.keySet());
        dsFields.add("id");
        dsFields.add("group");
        dsFields.add("eafc_im_dstype");
        dsFields.add("creator");
        dsFields.add("modifier");

        for(String dsField : DS_ENTRY_IN_FIELD_MAPPING.keySet()) {
            dsFields.add("eafc_entryentity_in." + dsField);
        }

        dsFields.add("eafc_entryentity_in.req_parententryid");
        dsFields.add("eafc_entryentity_in.seq");

        for(String dsField : SECOND_ENTRY_FIELD_MAPPING.keySet()) {
            dsFields.add("second_treeentryentity." + dsField);
        }

        dsFields.add("second_treeentryentity.pid");
        dsFields.add("second_treeentryentity.seq");

        for(String dsField : SIGNATURE_ENTRY_FIELD_MAPPING.keySet()) {
            dsFields.add("signature_entryentity." + dsField);
        }

        dsFields.add("signature_entryentity.seq");

        for(String dsField : DS_ENTRY_OUT_FIELD_MAPPING.keySet()) {
            dsFields.add("eafc_entryentity_out." + dsField);
        }

        dsFields.add("eafc_entryentity_out.resp_parententryid");
        dsFields.add("eafc_entryentity_out.seq");

        for(String dsField : RESP_TREE_ENTRY_2_FIELD_MAPPING.keySet()) {
            dsFields.add("resp_treeentryentity2." + dsField);
        }

        dsFields.add("resp_treeentryentity2.pid");
        dsFields.add("resp_treeentryentity2.seq");

        for(String dsField : RULE_EXTRACT_FIELD_MAPPING.keySet()) {
            dsFields.add("rule_extracte_entryentity." + dsField);
        }

        dsFields.add("rule_extracte_entryentity.seq");

        for(String dsField : RULE_EXTRACT_FIELD_MAPPING_2.keySet()) {
            dsFields.add("rule_extracte_entryentit2." + dsField);
        }

        dsFields.add("rule_extracte_entryentit2.seq");
        DynamicObject[] existing = BusinessDataServiceHelper.load("eafc_im_ds", String.join(",", dsFields), new QFilter[]{new QFilter("group", "=", mainPk), new QFilter("eafc_im_dstype", "=", DS_TYPE_AUTH_ID)});
        // isNew decides whether setAuditFields treats the record as new.
        boolean isNew = existing == null || existing.length == 0;
        DynamicObject ds;
        if (!isNew) {
            ds = existing[0];
        } else {
            ds = BusinessDataServiceHelper.newDynamicObject("eafc_im_ds");
            ds.set("group", mainPk);
        }

        ds.set("eafc_im_dstype", DS_TYPE_AUTH_ID);
        IDataModel model = this.getModel();

        for(Map.Entry<String, String> entry : DS_FIELD_MAPPING.entrySet()) {
            String dsField = entry.getKey();
            String formField = entry.getValue();
            ds.set(dsField, model.getValue(formField));
        }

        // Setting resetTestResult clears any earlier test result, so a changed configuration is
        // not shown as tested.
        if (resetTestResult) {
            ds.set("eafc_test_result", null);
        }

        // Each writer rebuilds its entry collection from the form.
        this.writeFirstEntryToDs(ds);
        this.writeSecondEntryToDs(ds);
        this.writeSignatureEntryToDs(ds);
        this.writeRespEntryToDs(ds);
        this.writeRespTree2ToDs(ds);
        this.writeRuleExtractToDs(ds);
        this.writeRuleExtractToDs2(ds);
        this.setAuditFields(ds, isNew);
        SaveServiceHelper.save(new DynamicObject[]{ds});
    }

    // Same pattern as saveDsData for the list-type data source, with only the request entry and
    // header entries.
    private void saveListDsData(Object mainPk, boolean resetTestResult) {
        List<String> dsFields = new ArrayList(LIST_DS_FIELD_MAPPING.keySet());
        dsFields.add("id");
        dsFields.add("group");
        dsFields.add("eafc_im_dstype");
        dsFields.add("creator");
        dsFields.add("modifier");

        for(String dsField : LIST_DS_ENTRY_IN_FIELD_MAPPING.keySet()) {
            dsFields.add("eafc_entryentity_in." + dsField);
        }

        dsFields.add("eafc_entryentity_in.req_parententryid");
        dsFields.add("eafc_entryentity_in.seq");

        for(String dsField : LIST_DS_HEADER_FIELD_MAPPING.keySet()) {
            dsFields.add("fpy_entryentity_header." + dsField);
        }

        DynamicObject[] existing = BusinessDataServiceHelper.load("eafc_im_ds", String.join(",", dsFields), new QFilter[]{new QFilter("group", "=", mainPk), new QFilter("eafc_im_dstype", "=", DS_TYPE_LIST_ID)});
        boolean isNew = existing == null || existing.length == 0;
        DynamicObject ds;
        if (!isNew) {
            ds = existing[0];
        } else {
            ds = BusinessDataServiceHelper.newDynamicObject("eafc_im_ds");
            ds.set("group", mainPk);
        }

        ds.set("eafc_im_dstype", DS_TYPE_LIST_ID);
        IDataModel model = this.getModel();

        for(Map.Entry<String, String> entry : LIST_DS_FIELD_MAPPING.entrySet()) {
            String dsField = entry.getKey();
            String formField = entry.getValue();
            ds.set(dsField, model.getValue(formField));
        }

        if (resetTestResult) {
            ds.set("eafc_test_result", null);
        }

        this.writeInEntryToListDs(ds);
        this.writeHeaderEntryToListDs(ds);
        this.setAuditFields(ds, isNew);
        SaveServiceHelper.save(new DynamicObject[]{ds});
    }

    // Loads the list-type data source into the form. A null key or no record leaves the form
    // unchanged.
    private void loadListDsData(Object mainPk) {
        if (mainPk != null) {
            List<String> selectFields = new ArrayList(LIST_DS_FIELD_MAPPING.keySet());

            for(String dsField : LIST_DS_ENTRY_IN_FIELD_MAPPING.keySet()) {
                selectFields.add("eafc_entryentity_in." + dsField);
            }

            selectFields.add("eafc_entryentity_in.req_parententryid");
            selectFields.add("eafc_entryentity_in.seq");

            for(String dsField : LIST_DS_HEADER_FIELD_MAPPING.keySet()) {
                selectFields.add("fpy_entryentity_header." + dsField);
            }

            DynamicObject[] dsArr = BusinessDataServiceHelper.load("eafc_im_ds", String.join(",", selectFields), new QFilter[]{new QFilter("group", "=", mainPk), new QFilter("eafc_im_dstype", "=", DS_TYPE_LIST_ID)});
            if (dsArr != null && dsArr.length != 0) {
                DynamicObject ds = dsArr[0];
                IDataModel model = this.getModel();

                for(Map.Entry<String, String> entry : LIST_DS_FIELD_MAPPING.entrySet()) {
                    String dsField = entry.getKey();
                    String formField = entry.getValue();
                    this.trySetValue(model, formField, ds.get(dsField));
                }

                this.loadInEntryFromListDs(ds);
                this.loadHeaderEntryFromListDs(ds);
                // The snapshot is taken only after all values and entries are loaded, so it
                // matches the loaded state.
                this.getPageCache().put("__listSnapshot", this.captureListSnapshot());
            }
        }
    }

    // Rebuilds the data-source request tree from the form tree. It works like copyOutEntry: new
    // ids first, then pid is mapped onto req_parententryid, and unknown parents become 0. An empty
    // form tree leaves the collection cleared.
    private void writeFirstEntryToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("eafc_entryentity_in");
        target.clear();
        DynamicObjectCollection formRows = this.getModel().getEntryEntity("first_treeentryentity");
        if (formRows != null && !formRows.isEmpty()) {
            Map<Object, Long> srcPkToDsPk = new HashMap(formRows.size() * 2);
            List<DynamicObject> dsRowList = new ArrayList(formRows.size());

            for(DynamicObject formRow : formRows) {
                DynamicObject dsRow = target.addNew();
                long newDsPk = DB.genGlobalLongId();
                dsRow.set("id", newDsPk);
                Object srcPk = formRow.getPkValue();
                if (srcPk != null) {
                    srcPkToDsPk.put(srcPk, newDsPk);
                }

                dsRowList.add(dsRow);

                for(Map.Entry<String, String> entry : DS_ENTRY_IN_FIELD_MAPPING.entrySet()) {
                    String dsField = entry.getKey();
                    String formField = entry.getValue();

                    try {
                        dsRow.set(dsField, formRow.get(formField));
                    } catch (Exception e) {
                    }
                }
            }

            // map the form's tree parent ids onto the newly generated data-source row ids
            for(int i = 0; i < formRows.size(); ++i) {
                DynamicObject formRow = formRows.get(i);
                DynamicObject dsRow = dsRowList.get(i);
                Object srcPid = formRow.get("pid");
                long parentDsPk = 0L;
                if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                    parentDsPk = srcPkToDsPk.get(srcPid);
                }

                dsRow.set("req_parententryid", parentDsPk);
                dsRow.set("seq", i + 1);
            }

        }
    }

    /**
     * Rebuilds the response entries of the data source from the form tree. Every row gets a fresh
     * global id, so the data-source ids change on every write, and parent links are re-pointed to
     * those new ids.
     */
    private void writeRespEntryToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("eafc_entryentity_out");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("resp_treeentryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }
        // 旧ID → 新ID映射（用于还原父子关系）
        Map<Object, Long> srcPkToDsPk = new HashMap<>(formRows.size() * 2);
        List<DynamicObject> dsRowList = new ArrayList<>(formRows.size());
        for (DynamicObject formRow : formRows) {
            DynamicObject dsRow = target.addNew();
            long newDsPk = DB.genGlobalLongId();
            dsRow.set("id", newDsPk);
            Object srcPk = formRow.getPkValue();
            // A row with a null primary key gets no map entry, so any row that names it as parent
            // ends up as a root.
            if (srcPk != null) {
                // If two rows share a primary key, the later one wins and children link to it.
                srcPkToDsPk.put(srcPk, newDsPk);
            }
            dsRowList.add(dsRow);
            for (Map.Entry<String, String> entry : DS_ENTRY_OUT_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                // A field that fails to copy is skipped and stays unset on the target row; the
                // rest of that row is still copied.
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // The parents are resolved in a second pass because a child row can come before its parent
        // in the form order. Index i lines up formRows with dsRowList because both were filled in
        // the same order.
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = dsRowList.get(i);
            Object srcPid = formRow.get("pid");
            // A pid that is null or not found among the copied rows becomes 0, which makes the row
            // a root.
            long parentDsPk = 0;
            if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                parentDsPk = srcPkToDsPk.get(srcPid);
            }
            // Here the parent goes to resp_parententryid, while the other tree writers use pid.
            dsRow.set("resp_parententryid", parentDsPk);
            // seq is 1-based and follows the current form row order, not any earlier seq value.
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * Same two-pass copy as the response entries, but for the second response tree, and the parent
     * id is stored in pid.
     */
    private void writeRespTree2ToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("resp_treeentryentity2");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("resp_treeentryentity2");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }
        // 旧ID → 新ID映射（用于还原父子关系）
        Map<Object, Long> srcPkToDsPk = new HashMap<>(formRows.size() * 2);
        List<DynamicObject> dsRowList = new ArrayList<>(formRows.size());
        for (DynamicObject formRow : formRows) {
            DynamicObject dsRow = target.addNew();
            long newDsPk = DB.genGlobalLongId();
            dsRow.set("id", newDsPk);
            Object srcPk = formRow.getPkValue();
            if (srcPk != null) {
                srcPkToDsPk.put(srcPk, newDsPk);
            }
            dsRowList.add(dsRow);
            // 复制字段
            for (Map.Entry<String, String> entry : RESP_TREE_ENTRY_2_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // 2. 第二次遍历：用旧pid查map得到新id，赋值到新数据包
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = dsRowList.get(i);
            Object srcPid = formRow.get("pid");
            long parentDsPk = 0;
            if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                parentDsPk = srcPkToDsPk.get(srcPid);
            }
            dsRow.set("pid", parentDsPk);
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * Same two-pass copy for the second tree entry, and the parent id is stored in pid.
     */
    private void writeSecondEntryToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("second_treeentryentity");
        target.clear();

        DynamicObjectCollection formRows = getModel().getEntryEntity("second_treeentryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }

        // 旧ID → 新ID映射（用于还原父子关系）
        Map<Object, Long> srcPkToDsPk = new HashMap<>(formRows.size() * 2);
        List<DynamicObject> dsRowList = new ArrayList<>(formRows.size());

        // 1. 第一次遍历：复制全部字段 + 新建ID
        for (DynamicObject formRow : formRows) {
            DynamicObject dsRow = target.addNew();
            long newDsPk = DB.genGlobalLongId();
            dsRow.set("id", newDsPk);

            Object srcPk = formRow.getPkValue();
            if (srcPk != null) {
                srcPkToDsPk.put(srcPk, newDsPk);
            }
            dsRowList.add(dsRow);

            // 复制字段
            for (Map.Entry<String, String> entry : SECOND_ENTRY_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // 2. 第二次遍历：用旧pid查map得到新id，赋值到新数据包
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = dsRowList.get(i);

            Object srcPid = formRow.get("pid");
            long parentDsPk = 0;
            if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                parentDsPk = srcPkToDsPk.get(srcPid);
            }
            dsRow.set("pid", parentDsPk);

            // 序号从1开始
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * Clears the signature grid and refills it from the data source in the data-source row order.
     */
    private void loadSignatureEntryFromDs(DynamicObject ds) {
        IDataModel model = getModel();
        model.deleteEntryData("signature_entryentity");
        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("signature_entryentity");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }
        // The returned indexes are positions in the form entry. The rows are fetched through them
        // instead of assuming they start at 0.
        int[] rowIndexes = model.batchCreateNewEntryRow("signature_entryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("signature_entryentity");

        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);
            for (Map.Entry<String, String> entry : SIGNATURE_ENTRY_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dst.set(formField, src.get(dsField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        getView().updateView("signature_entryentity");
    }

    /**
     * Flat copy with no ids and no parent links. seq is renumbered from 1 in form order.
     */
    private void writeSignatureEntryToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("signature_entryentity");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("signature_entryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = target.addNew();
            for (Map.Entry<String, String> entry : SIGNATURE_ENTRY_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * Builds the signature source text and shows the computed result in signature_result.
     */
    private void handleSignaturePreview() {
        IDataModel model = getModel();
        StringBuilder sb = new StringBuilder();
        int enabledCount = 0;
        DynamicObjectCollection rows = model.getEntryEntity("signature_entryentity");
        if (rows != null && !rows.isEmpty()) {
            // The rows are sorted on a copy, so the grid order is not changed. List.sort is
            // stable, so rows with equal seq keep their grid order.
            List<DynamicObject> sortedRows = new ArrayList<>(rows);
            sortedRows.sort((first, second) -> {
                int firstSeq = toSeq(first.get("seq"));
                int secondSeq = toSeq(second.get("seq"));
                return Integer.compare(firstSeq, secondSeq);
            });
            for (DynamicObject row : sortedRows) {
                Object enableVal = row.get("signature_enable");
                // Only a Boolean true enables a row; null or any other type counts as disabled.
                boolean enabled = enableVal instanceof Boolean && (Boolean) enableVal;
                if (!enabled) {
                    continue;
                }
                // An enabled row with a null name still counts toward enabledCount but adds no
                // text.
                enabledCount++;
                Object name = row.get("signature_variable_name");
                if (name != null) {
                    // The pieces are joined with no separator. A preset variable adds its resolved
                    // value; any other name adds itself. For example, enabled rows "a" and "b"
                    // with no presets give "ab".
                    String presetValue = ConnectorAuthTokenService.resolvePresetSignatureVariable(name.toString());
                    if (presetValue != null) {
                        sb.append(presetValue);
                    } else {
                        sb.append(name);
                    }
                }
            }
        }
        if (enabledCount == 0) {
            model.setValue("signature_result", null);
            getView().showTipNotification(ResManager.loadKDString("请至少启用一个签名变量。", "EditConnectorFormPlugin_10", "eafc-syset", new Object[0]));
            return;
        }
        String sourceText = sb.toString();
        String algoVal = safeString(model.getValue("signature_algorithm"));
        String keyVal = safeString(model.getValue("signature_key"));
        if (keyVal.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先填写签名变量名。", "EditConnectorFormPlugin_10", "eafc-syset", new Object[0]));
            return;
        }
        if (algoVal.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择签名算法。", "EditConnectorFormPlugin_11", "eafc-syset", new Object[0]));
            return;
        }
        try {
            String result = computeSignature(algoVal, sourceText, keyVal);
            if (result == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("不支持的签名算法：%s", "EditConnectorFormPlugin_11", "eafc-syset", new Object[0]), algoVal));
                return;
            }
            model.setValue("signature_result", result);
        } catch (Exception ex) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("签名计算失败：%s", "EditConnectorFormPlugin_12", "eafc-syset", new Object[0]), ex.getMessage()));
        }
    }

    private static String computeSignature(String algorithm, String text) throws Exception {
        return computeSignature(algorithm, text, null);
    }

    /**
     * The algorithm is matched case-insensitively. SHA-256 and SHA-1 match any name that contains
     * them, while MD5 and AES must match exactly. Any other name returns null, which the caller
     * reports as unsupported. The key is used only for AES. Null text is treated as empty input.
     */
    private static String computeSignature(String algorithm, String text, String key) throws Exception {
        if (algorithm == null) {
            return null;
        }
        String upper = algorithm.toUpperCase();
        byte[] textBytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        if (upper.contains("SHA256") || upper.contains("SHA-256")) {
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(sha256Digest.digest(textBytes));
        }
        if (upper.contains("SHA1") || upper.contains("SHA-1")) {
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            return bytesToHex(sha1Digest.digest(textBytes));
        }
        if ("MD5".equals(upper)) {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            return bytesToHex(md5Digest.digest(textBytes));
        }
        if ("AES".equals(upper)) {
            // 输出为 IV + 密文 的十六进制串
            if (key == null || key.isEmpty()) {
                throw new IllegalArgumentException("AES key is required");
            }
            // The key's UTF-8 bytes are fitted to 16 bytes, which is AES-128.
            byte[] aesKey = normalizeAesKey(key.getBytes(StandardCharsets.UTF_8), 16);
            // The 12-byte IV is random on each call, so the same text and key give a different
            // result every time. The IV comes first in the output so the result can be split back
            // apart.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            // In GCM mode the output is the ciphertext followed by the 16-byte tag (128 bits). For
            // 5 bytes of text the hex result is (12 + 5 + 16) * 2 = 66 characters.
            byte[] encrypted = cipher.doFinal(textBytes);
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return bytesToHex(result);
        }
        return null;
    }

    /**
     * A key of exactly the right size is returned as is. A shorter key is padded with zero bytes,
     * so a 5-byte key gets 11 zero bytes. A longer key is cut, so a 20-byte key keeps its first 16
     * bytes.
     */
    private static byte[] normalizeAesKey(byte[] src, int size) {
        if (src != null && src.length == size) {
            return src;
        }
        byte[] dst = new byte[size];
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, size));
        }
        return dst;
    }

    /**
     * Null or unparseable values give 0, so such rows sort before every row with seq 1 or higher.
     */
    private static int toSeq(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v == null) {
            return 0;
        }
        try {
            return Integer.parseInt(v.toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Lowercase hex with two characters per byte. The & 0xFF turns negative bytes into the range
     * 0..255, so 0x0A becomes "0a" and (byte) -1 becomes "ff".
     */
    private static String bytesToHex(byte[] bytes){
        StringBuilder sb=new StringBuilder(bytes.length*2);
        for(byte b:bytes){int v=b&0xFF;
            if(v<16){sb.append('0');}
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Opens the extraction-rule dialog for exactly one selected response row, and refuses when a
     * rule with the same transform path already exists.
     */
    private void handleAddExtractionRule() {
        EntryGrid grid = getView().getControl("resp_treeentryentity");
        int[] selectedRows = grid == null ? null : grid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先在响应参数分录中选择一行数据。", "EditConnectorFormPlugin_13", "eafc-syset", new Object[0]));
            return;
        }
        if (selectedRows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一条响应参数分录数据。", "EditConnectorFormPlugin_14", "eafc-syset", new Object[0]));
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("resp_treeentryentity");
        // Guards against a selection index that is no longer inside the entry.
        if (rows == null || selectedRows[0] >= rows.size()) {
            return;
        }
        DynamicObject row = rows.get(selectedRows[0]);
        Object respFieldVal = row.get("resp_field");
        String fieldStr = respFieldVal == null ? "" : respFieldVal.toString();
        String transformPath = buildTreePath(row, rows, "resp_field");
        // 校验：当前分录中是否已存在相同的转换规则
        DynamicObjectCollection existingRows = getModel().getEntryEntity("rule_extracte_entryentity");
        // An empty path skips the duplicate check entirely.
        if (existingRows != null && !transformPath.isEmpty()) {
            for (DynamicObject existRow : existingRows) {
                Object existTransform = existRow.get("rule_extracted_transform");
                String existStr = existTransform == null ? "" : existTransform.toString();
                if (transformPath.equals(existStr)) {
                    getView().showTipNotification(ResManager.loadKDString("该转换规则已存在，请勿重复添加。", "EditConnectorFormPlugin_15", "eafc-syset", new Object[0]));
                    return;
                }
            }
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eafc_add_extraction_rule");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("extraction_field", fieldStr);
        param.setCustomParam("rule_extracted_transform", transformPath);
        param.setCloseCallBack(new CloseCallBack(this, "callback_add_extraction_rule"));
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("callback_add_extraction_rule".equals(actionId)) {
            handleRuleCallback(closedCallBackEvent, "rule_extracte_entryentity",
                    "rule_extracted_field", "rule_extracted_variable", "rule_extracted_transform");
        } else if ("callback_add_extraction_rule2".equals(actionId)) {
            handleRuleCallback(closedCallBackEvent, "rule_extracte_entryentit2",
                    "rule_extracted_field2", "rule_extracted_variable2", "rule_extracted_transform2");
        } else if (actionId != null && actionId.startsWith("dsTestCallback_")) {
            String resultField = actionId.substring("dsTestCallback_".length());
            Object returnData = closedCallBackEvent.getReturnData();
            // 第二次授权验证：单独处理
            if ("dsTestCallback_auth_test_result_second".equals(actionId)) {
                handleSecondAuthTestResult(returnData);
                return;
            }
            if (returnData == null) {
                // No return data while the first auth step is pending counts as a failed auth
                // test. Any other callback without data is ignored.
                if ("auth_test_result".equals(resultField) && "pending".equals(getPageCache().get("__authTestFirstResult"))) {
                    getPageCache().remove("__authTestFirstResult");
                    getModel().setValue("auth_test_result", "error");
                    persistTestResult("auth_test_result", "error");
                    getPageCache().put("__authSnapshot", captureAuthSnapshot());
                    return;
                }
                return;
            }
            String result = returnData.toString();
            // Any reply whose text contains success or 成功 counts as success; everything else
            // counts as error.
            String testResult = (result.contains("success") || result.contains("成功")) ? "success" : "error";
            // 第一次授权验证通过 → 自动发起第二次授权验证
            if ("auth_test_result".equals(resultField) && "pending".equals(getPageCache().get("__authTestFirstResult"))) {
                // The pending marker is replaced by the first result before the second step opens.
                // While the second step runs, the marker is therefore no longer pending.
                getPageCache().put("__authTestFirstResult", testResult);
                if ("success".equals(testResult)) {
                    openSecondAuthTest();
                } else {
                    getPageCache().remove("__authTestFirstResult");
                    getModel().setValue("auth_test_result", "error");
                    persistTestResult("auth_test_result", "error");
                    // The snapshot is taken after the result is stored, so it reflects the tested
                    // state.
                    getPageCache().put("__authSnapshot", captureAuthSnapshot());
                }
                return;
            }
            getModel().setValue(resultField, testResult);
            persistTestResult(resultField, testResult);
            if ("auth_test_result".equals(resultField)) {
                getPageCache().put("__authSnapshot", captureAuthSnapshot());
            } else if ("list_test_result".equals(resultField)) {
                getPageCache().put("__listSnapshot", captureListSnapshot());
            } else if ("ds_test_result".equals(resultField)) {
                String auxTab = getPageCache().get("__auxCurrentTab");
                if (auxTab != null && auxTab.startsWith("aux_ds_")) {
                    // The tab data is saved first so that the page cache holds the current content
                    // when it is copied into the snapshot. After that the dirty flag is cleared.
                    saveAuxTabData(auxTab);
                    getPageCache().put("__auxSnapshot_" + auxTab, getPageCache().get("aux_ds_data_" + auxTab));
                    getPageCache().remove("__auxDirty_" + auxTab);
                }
            }
        }
    }

    private void handleRuleCallback(ClosedCallBackEvent event,
            String entryKey, String fieldKey, String variableKey, String transformKey) {
        Object returnData = event.getReturnData();
        // A return value that is not a Map, such as null when the dialog is closed without
        // confirming, adds no row.
        if (!(returnData instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) returnData;
        String extractionField = data.getOrDefault("extraction_field", "");
        String variableName = data.getOrDefault("variable_name", "");
        String transform = data.getOrDefault("rule_extracted_transform", "");
        // The variable is wrapped as a placeholder, so token becomes {{token}}. An empty name
        // stays empty.
        String ruleVariable = variableName.isEmpty() ? "" : "{{" + variableName + "}}";
        int newRowIndex = getModel().createNewEntryRow(entryKey);
        getModel().setValue(fieldKey, extractionField, newRowIndex);
        getModel().setValue(variableKey, ruleVariable, newRowIndex);
        getModel().setValue(transformKey, transform, newRowIndex);
        getView().updateView(entryKey);
    }

    /**
     * Same load pattern as the signature grid, but for the extraction rules.
     */
    private void loadRuleExtractFromDs(DynamicObject ds) {
        IDataModel model = getModel();
        model.deleteEntryData("rule_extracte_entryentity");

        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("rule_extracte_entryentity");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }

        int[] rowIndexes = model.batchCreateNewEntryRow("rule_extracte_entryentity", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("rule_extracte_entryentity");

        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            DynamicObject dst = formRows.get(rowIndexes[i]);
            for (Map.Entry<String, String> entry : RULE_EXTRACT_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dst.set(formField, src.get(dsField));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        getView().updateView("rule_extracte_entryentity");
    }

    /**
     * Flat copy of the extraction rules with seq renumbered from 1 in form order.
     */
    private void writeRuleExtractToDs(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("rule_extracte_entryentity");
        target.clear();
        DynamicObjectCollection formRows = getModel().getEntryEntity("rule_extracte_entryentity");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }
        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = target.addNew();
            for (Map.Entry<String, String> entry : RULE_EXTRACT_FIELD_MAPPING.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // ignore
                }
            }
            dsRow.set("seq", i + 1);
        }
    }

	// ==================== 提取字段按钮点击（第二个树） ====================

    private void handleAddExtractionRule2() {
    	EntryGrid grid = this.getView().getControl("resp_treeentryentity2");
        int[] selectedRows = grid == null ? null : grid.getSelectRows();

        if (selectedRows == null || selectedRows.length == 0) {
        	 this.getView().showTipNotification(ResManager.loadKDString("请先在响应参数分录中选择一行数据。", "EditConnectorFormPlugin_13", "eafc-syset"));
            return;
        }

        if (selectedRows.length > 1) {
        	 this.getView().showTipNotification(ResManager.loadKDString("只能选择一条响应参数分录数据。", "EditConnectorFormPlugin_14", "eafc-syset"));
            return;
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity("resp_treeentryentity2");
        // A selected index beyond the current entry size ends the action without any message.
        if (rows == null || selectedRows[0] >= rows.size()) {
            return;
        }

        DynamicObject row = rows.get(selectedRows[0]);

        Object respFieldVal = row.get("resp_field2");
        String fieldStr = (respFieldVal == null) ? "" : respFieldVal.toString();

        // The tree path identifies the rule. The bare field value is passed to the dialog as a
        // separate parameter.
        String transformPath = this.buildTreePath(row, rows, "resp_field2");

        DynamicObjectCollection existingRows = this.getModel().getEntryEntity("rule_extracte_entryentit2");
        // Duplicates are judged by full path, so the same field name under different parents is
        // allowed. An empty path skips the check.
        if (existingRows != null && !transformPath.isEmpty()) {
            for (DynamicObject existRow : existingRows) {
                Object existTransform = existRow.get("rule_extracted_transform2");
                String existStr = existTransform == null ? "" : existTransform.toString();
                if (transformPath.equals(existStr)) {
                	this.getView().showTipNotification(ResManager.loadKDString("该转换规则已存在，请勿重复添加。", "EditConnectorFormPlugin_15", "eafc-syset"));
                    return;
                }
            }
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId("eafc_add_extraction_rule");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("extraction_field", fieldStr);
        param.setCustomParam("rule_extracted_transform", transformPath);
        // No rule is written here; the dialog result comes back through the close callback under
        // this key.
        param.setCloseCallBack(new CloseCallBack(this, "callback_add_extraction_rule2"));
        this.getView().showForm(param);
    }

    // ==================== 提取字段映射方法（第二个树） ====================

    /**
     * 加载时：按 RULE_EXTRACT_FIELD_MAPPING_2 将数据源的 rule_extracte_entryentit2 分录
     * 复制到表单的 rule_extracte_entryentit2 分录
     */
    private void loadRuleExtractFromDs2(DynamicObject ds) {
        IDataModel model = this.getModel();
        // Existing form rows are cleared first, so loading replaces rather than appends. An empty
        // source leaves the entry empty.
        model.deleteEntryData("rule_extracte_entryentit2");

        DynamicObjectCollection dsRows = ds.getDynamicObjectCollection("rule_extracte_entryentit2");
        if (dsRows == null || dsRows.isEmpty()) {
            return;
        }

        // 批量创建行后逐行赋值
        int[] rowIndexes = model.batchCreateNewEntryRow("rule_extracte_entryentit2", dsRows.size());
        DynamicObjectCollection formRows = model.getEntryEntity("rule_extracte_entryentit2");

        for (int i = 0; i < dsRows.size(); i++) {
            DynamicObject src = dsRows.get(i);
            // Uses the indexes returned by the batch create, not i, because those are the
            // positions the new rows actually occupy.
            DynamicObject dst = formRows.get(rowIndexes[i]);

            for (Map.Entry<String, String> entry : RULE_EXTRACT_FIELD_MAPPING_2.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    // A field missing on either side only skips that column. The other mapped
                    // fields of the row are still copied.
                    dst.set(formField, src.get(dsField));
                } catch (Exception e) {
                    // 字段不存在时跳过
                }
            }
        }
        this.getView().updateView("rule_extracte_entryentit2");
    }

    /**
     * 保存时：按 RULE_EXTRACT_FIELD_MAPPING_2 将表单的 rule_extracte_entryentit2 分录
     * 写回数据源的 rule_extracte_entryentit2 分录
     */
    private void writeRuleExtractToDs2(DynamicObject ds) {
        DynamicObjectCollection target = ds.getDynamicObjectCollection("rule_extracte_entryentit2");
        // Clearing happens before the empty check, so an empty form entry also empties the data
        // source's entry. Rows removed on the form are not kept.
        target.clear();

        DynamicObjectCollection formRows = this.getModel().getEntryEntity("rule_extracte_entryentit2");
        if (formRows == null || formRows.isEmpty()) {
            return;
        }

        for (int i = 0; i < formRows.size(); i++) {
            DynamicObject formRow = formRows.get(i);
            DynamicObject dsRow = target.addNew();

            for (Map.Entry<String, String> entry : RULE_EXTRACT_FIELD_MAPPING_2.entrySet()) {
                String dsField = entry.getKey();
                String formField = entry.getValue();
                try {
                    dsRow.set(dsField, formRow.get(formField));
                } catch (Exception e) {
                    // 字段不存在时跳过
                }
            }
            // seq is 1-based and follows the form's row order; for example, three rows get 1, 2,
            // 3.
            dsRow.set("seq", i + 1);
        }
    }

    /**
     * 响应参数被修改时，将匹配旧路径的提取规则联动更新为新路径。
     */
    private void syncRulesByRespFieldChange(int changedRowIndex,
                                             Object oldVal, Object newVal,
                                             String treeEntryKey,
                                             String respFieldKey,
                                             String ruleEntryKey,
                                             String ruleFieldKey,
                                             String ruleTransformKey) {
        // Any exception is swallowed so the field edit itself still goes through. Rows already
        // updated before the failure stay updated.
        try {
            // null 视为空字符串
            String oldFieldStr = (oldVal == null) ? "" : oldVal.toString();
            String newFieldStr = (newVal == null) ? "" : newVal.toString();

            // 旧值与新值一致，无需处理
            if (oldFieldStr.equals(newFieldStr)) {
                return;
            }
            // 旧值为空，无需搜索匹配
            if (oldFieldStr.isEmpty()) {
                return;
            }

            DynamicObjectCollection treeRows = this.getModel().getEntryEntity(treeEntryKey);
            if (treeRows == null || changedRowIndex < 0 || changedRowIndex >= treeRows.size()) {
                return;
            }

            DynamicObject changedRow = treeRows.get(changedRowIndex);

            // 计算旧 path 和新 path
            String oldTransformPath = buildTreePathOverride(changedRow, treeRows, respFieldKey, oldFieldStr);
            // Both paths come from the same row, with only that row's value overridden. They
            // therefore differ only in the last segment and share every ancestor segment.
            String newTransformPath = buildTreePathOverride(changedRow, treeRows, respFieldKey, newFieldStr);

            if (oldTransformPath.isEmpty()) {
                return;
            }

            DynamicObjectCollection ruleRows = this.getModel().getEntryEntity(ruleEntryKey);
            if (ruleRows == null || ruleRows.isEmpty()) {
                return;
            }

            boolean updated = false;
            // The trailing "." limits the prefix match to true descendants. With old path
            // "data.user", a rule "data.user.name" matches but a sibling rule "data.username" does
            // not.
            String oldPathPrefix = oldTransformPath + ".";

            for (int i = 0; i < ruleRows.size(); i++) {
                DynamicObject ruleRow = ruleRows.get(i);

                Object existTransform = ruleRow.get(ruleTransformKey);
                String existTransformStr = existTransform == null ? "" : existTransform.toString();

                // An exact match is the renamed node itself, so its interface field changes too.
                // Descendants keep their own field and only get a new path.
                if (oldTransformPath.equals(existTransformStr)) {
                    // 精确匹配 path：更新接口字段和转换规则
                    this.getModel().setValue(ruleFieldKey, newFieldStr, i);
                    this.getModel().setValue(ruleTransformKey, newTransformPath, i);
                    updated = true;
                } else if (existTransformStr.startsWith(oldPathPrefix)) {
                    // 前缀匹配 path：只更新子孙节点的转换规则
                    String updatedTransform = newTransformPath + existTransformStr.substring(oldTransformPath.length());
                    this.getModel().setValue(ruleTransformKey, updatedTransform, i);
                    updated = true;
                }
            }

            if (updated) {
                this.getView().updateView(ruleEntryKey);
            }
        } catch (Exception e) {
            // 联动失败不阻断主流程
        }
    }

    /**
     * 构建字段的树路径（从根到该节点，用"."拼接 fieldKey 的值）
     */
    private String buildTreePath(DynamicObject current, DynamicObjectCollection allRows, String fieldKey) {
        // 建立 id -> row 的索引
        Map<String, DynamicObject> idMap = new HashMap<>(allRows.size() * 2);
        for (DynamicObject r : allRows) {
            Object id = r.getPkValue();
            if (id != null) {
                idMap.put(id.toString(), r);
            }
        }

        List<String> pathSegments = new ArrayList<>();
        DynamicObject node = current;
        // Walks from the row up towards the root, collecting segments leaf first, hence the
        // reverse below. For example, "name" under "list" under root "data" (pid "0") yields
        // "data.list.name".
        while (node != null) {
            Object field = node.get(fieldKey);
            // A null field gives an empty segment, so a path can contain "..". A root-level row
            // with a null field yields "".
            pathSegments.add(field == null ? "" : field.toString());
            Object pid = node.get("pid");
            if (pid == null) {
                break;
            }
            String pidStr = pid.toString();
            // PID 为 "0" 或父节点不存在时停止
            if ("0".equals(pidStr) || !idMap.containsKey(pidStr)) {
                break;
            }
            node = idMap.get(pidStr);
            if (node == null) {
                break;
            }
        }
        Collections.reverse(pathSegments);

        // 按 '.' 拼接
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pathSegments.size(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(pathSegments.get(i));
        }
        return sb.toString();
    }

    /**
     * 构建字段的树路径，当前行使用 overrideValue 替代其 fieldKey 值参与路径构建。
     */
    private String buildTreePathOverride(DynamicObject current, DynamicObjectCollection allRows,
                                         String fieldKey, String overrideValue) {
        // 建立 id -> row 的索引
        Map<String, DynamicObject> idMap = new HashMap<>(allRows.size() * 2);
        for (DynamicObject r : allRows) {
            Object id = r.getPkValue();
            if (id != null) {
                idMap.put(id.toString(), r);
            }
        }

        List<String> pathSegments = new ArrayList<>();
        DynamicObject node = current;
        // Only the starting row uses the override. Ancestors always read their stored value, so
        // the result does not depend on what the model currently holds for the changed row.
        boolean isCurrentNode = true;
        while (node != null) {
            String segment;
            if (isCurrentNode) {
                // 当前行使用 overrideValue 替代 model 值
                segment = (overrideValue == null) ? "" : overrideValue;
                isCurrentNode = false;
            } else {
                Object field = node.get(fieldKey);
                segment = field == null ? "" : field.toString();
            }
            pathSegments.add(segment);

            Object pid = node.get("pid");
            if (pid == null) {
                break;
            }
            String pidStr = pid.toString();
            if ("0".equals(pidStr) || !idMap.containsKey(pidStr)) {
                break;
            }
            node = idMap.get(pidStr);
            if (node == null) {
                break;
            }
        }
        Collections.reverse(pathSegments);

        // 按 '.' 拼接
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pathSegments.size(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(pathSegments.get(i));
        }
        return sb.toString();
    }

    // ==================== 新增辅助数据源/文件服务器 ====================

    /**
     * 新增辅助数据源：创建新的页签并切换。
     * 若当前在辅助页签上，先保存其数据并校验必填项，校验不通过则不新增。
     */
    private void handleAddAuxDataSource() {
        String currentTabKey = getPageCache().get("__auxCurrentTab");
        if (currentTabKey != null && currentTabKey.startsWith("aux_ds_")) {
            // 当前是辅助数据源页签，先保存
            saveAuxTabData(currentTabKey);
            if (!validateAuxDsRequiredFields()) {
                return;
            }
        }
        // A key carries only one of the two prefixes, so at most one of these branches runs.
        if (currentTabKey != null && currentTabKey.startsWith("aux_fs_")) {
            // 当前是辅助文件服务器页签，先保存
            saveAuxTabData(currentTabKey);
            if (!validateAuxFsRequiredFields()) {
                return;
            }
        }
        addAuxTabPage("aux_ds_", ResManager.loadKDString("新数据源", "EditConnectorFormPlugin_25", "eafc-syset"));
    }

    /**
     * 新增辅助文件服务器：创建新的页签并切换。
     * 若当前在辅助页签上，先保存其数据并校验必填项，校验不通过则不新增。
     */
    private void handleAddAuxFileServer() {
        String currentTabKey = getPageCache().get("__auxCurrentTab");
        if (currentTabKey != null && currentTabKey.startsWith("aux_ds_")) {
            // 当前是辅助数据源页签，先保存
            saveAuxTabData(currentTabKey);
            if (!validateAuxDsRequiredFields()) {
                return;
            }
        }
        if (currentTabKey != null && currentTabKey.startsWith("aux_fs_")) {
            // 当前是辅助文件服务器页签，先保存
            saveAuxTabData(currentTabKey);
            if (!validateAuxFsRequiredFields()) {
                return;
            }
        }
        addAuxTabPage("aux_fs_", ResManager.loadKDString("新文件服务器", "EditConnectorFormPlugin_26", "eafc-syset"));
    }

    /**
     * 在 tabap 容器中创建新页签并切换
     */
    private void addAuxTabPage(String prefix, String defaultName) {
        Tab tab = this.getControl("tabap");
        if (tab == null) {
            return;
        }

        // The prefix is what delete, test and cache-key code use to tell data source tabs from
        // file server tabs, so it must stay at the start of the key.
        String newTabKey = prefix + System.currentTimeMillis();
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setKey(newTabKey);
        tabPageAp.setName(new LocaleString(defaultName));
        List<Map<String, Object>> items = new ArrayList<>(1);
        items.add(tabPageAp.createControl());
        tab.addControls(items);
        tab.activeTab(newTabKey);

        // 记录页签key，供切换和删除时使用
        String cached = getPageCache().get("__auxDynTabs");
        // The list keeps creation order. Removing a tab later reactivates the last entry, which is
        // the most recently added tab still present.
        String merged = (cached == null || cached.isEmpty()) ? newTabKey : cached + "," + newTabKey;
        getPageCache().put("__auxDynTabs", merged);

        // 确保辅助数据源父 tab 可见
        getView().setVisible(true, "tabap3");
        handleAuxTabSelected(newTabKey);
    }

    // ==================== 删除辅助数据源/文件服务器 ====================

    /**
     * 删除当前选中的辅助数据源或辅助文件服务器页签。
     * 已保存的配置需弹出确认框，未保存的直接移除 UI。
     *
     * <p>通过 cache key <code>aux_ds_id_{tabKey}</code> / <code>aux_fs_id_{tabKey}</code> 判断该页签是否已落库。
     */
    private void handleDeleteAuxTab() {
        Tab tab = this.getControl("tabap");
        if (tab == null) {
            return;
        }
        String currentTabKey = tab.getCurrentTab();
        if (currentTabKey == null ||
                (!currentTabKey.startsWith("aux_ds_") && !currentTabKey.startsWith("aux_fs_"))) {
            getView().showTipNotification(ResManager.loadKDString("请先选中需要删除的页签。", "EditConnectorFormPlugin_27", "eafc-syset"));
            return;
        }

        // 通过 cache id 判断该页签是否已落库
        String idCacheKey = currentTabKey.startsWith("aux_ds_")
                ? "aux_ds_id_" + currentTabKey
                : "aux_fs_id_" + currentTabKey;
        String savedId = getPageCache().get(idCacheKey);
        // A tab counts as persisted only when a non-empty id is cached for it. An unsaved tab has
        // no database row to delete.
        boolean isSaved = savedId != null && !savedId.isEmpty();

        if (isSaved) {
            // 已保存的配置，需确认后删除
            getView().showConfirm(
                    ResManager.loadKDString("确认删除该配置？删除后数据将无法恢复。", "EditConnectorFormPlugin_28", "eafc-syset"),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("deleteAuxTab_" + currentTabKey, this)
            );
        } else {
            // 未保存的配置，直接移除 UI 并清理临时缓存
            doRemoveAuxTab(currentTabKey);
        }
    }

    /**
     * 移除辅助页签（隐藏 UI + 清理缓存）
     */
    private void doRemoveAuxTab(String tabKey) {
        Tab tab = this.getControl("tabap");
        if (tab == null || tabKey == null || tabKey.isEmpty()) {
            return;
        }

        // 1) 隐藏页签
        getView().setVisible(false, tabKey);

        // 2) 清理 cache
        String dataCacheKey = tabKey.startsWith("aux_ds_") ? "aux_ds_data_" + tabKey : "aux_fs_data_" + tabKey;
        String idCacheKey = tabKey.startsWith("aux_ds_") ? "aux_ds_id_" + tabKey : "aux_fs_id_" + tabKey;
        getPageCache().remove(dataCacheKey);
        getPageCache().remove(idCacheKey);
        // The current-tab marker is dropped. Until another aux tab is recorded, the test action
        // asks the user to save first, and the add actions skip saving.
        getPageCache().remove("__auxCurrentTab");

        // 3) 从动态页签记录中移除
        String cached = getPageCache().get("__auxDynTabs");
        List<String> remaining = new ArrayList<>();
        if (cached != null && !cached.isEmpty()) {
            for (String key : cached.split(",")) {
                // Skips empty entries left by stray commas, as well as the removed key.
                if (!key.isEmpty() && !key.equals(tabKey)) {
                    remaining.add(key);
                }
            }
        }
        // An empty string is stored instead of removing the key; addAuxTabPage treats it the same
        // as an absent value.
        getPageCache().put("__auxDynTabs", remaining.isEmpty() ? "" : String.join(",", remaining));

        // 4) 激活最后一个剩余的动态页签，或隐藏 tabap3
        if (!remaining.isEmpty()) {
            String lastTab = remaining.get(remaining.size() - 1);
            tab.activeTab(lastTab);
            getView().setVisible(true, "tabap3");
        } else {
            // 没有辅助数据源/文件服务器了，隐藏 tabap3
            getView().setVisible(false, "tabap3");
        }
    }

    /**
     * 从数据库删除辅助数据源或辅助文件服务器记录。
     * 通过 cache key <code>aux_ds_id_{tabKey}</code> / <code>aux_fs_id_{tabKey}</code>
     * 获取已落库记录的 ID，再删除对应实体数据。
     */
    private void deleteAuxDbRecord(String tabKey) {
        if (tabKey == null || tabKey.isEmpty()) {
            return;
        }
        String idCacheKey = tabKey.startsWith("aux_ds_")
                ? "aux_ds_id_" + tabKey
                : "aux_fs_id_" + tabKey;
        String savedId = getPageCache().get(idCacheKey);
        if (savedId == null || savedId.isEmpty()) {
            return;
        }
        try {
            // A non-numeric id or a failing delete is ignored silently. The id cache entry is not
            // cleared here.
            Long id = Long.parseLong(savedId);
            // The entity follows the tab prefix: aux_ds_ maps to eafc_im_ds, and every other key
            // maps to eafc_im_fs.
            String entityName = tabKey.startsWith("aux_ds_") ? "eafc_im_ds" : "eafc_im_fs";
            DeleteServiceHelper.delete(
                    entityName,
                    new QFilter("id", "=", id).toArray()
            );
        } catch (Exception e) {
            // 删除失败时忽略
        }
    }

    // ==================== 测试按钮入口 ====================

    /**
     * 根据 guidecontent 当前页签分发测试动作：
     * - tabpageap1 → testAuthDataSource()
     * - tabpageap2 → testCurrentArchiveDataSource()
     * - tabpageap3 → testCurrentAuxTab()
     */
    private void handleTestButton() {
        // Dispatch follows the current guidecontent tab; any other step only gets a tip.
        Tab tab = this.getView().getControl("guidecontent");
        String curTab = tab.getCurrentTab();

        if ("tabpageap1".equals(curTab)) {
            // 认证数据源
            testAuthDataSource();
            return;
        }

        if ("tabpageap2".equals(curTab)) {
            // 归档数据源
            testCurrentArchiveDataSource();
            return;
        }

        if ("tabpageap3".equals(curTab)) {
            // 当前激活的辅助数据源 / 文件服务器页签
            testCurrentAuxTab();
            return;
        }

        // 其他 tab 不支持测试
        this.getView().showTipNotification("当前步骤不支持测试");
    }

    /**
     * 解析主表主键。
     * 优先用 cache 的 "__editingId"，否则用 FormShowParameter 自定义参数 "id"。
     * 主键为 0、null 或无法解析时返回 null，调用方应当视为未暂存。
     */
    private Long resolveMainPk() {
        String idStr = getPageCache().get("__editingId");
        // An empty or "0" cached id falls back to the show parameter, so the cache only wins when
        // it holds a usable value.
        if (idStr == null || idStr.isEmpty() || "0".equals(idStr)) {
            Object customId = this.getView().getFormShowParameter().getCustomParam("id");
            if (customId == null) {
                return null;
            }
            idStr = String.valueOf(customId);
        }
        try {
            long val = Long.parseLong(idStr);
            // 0 from either source means not yet saved; non-numeric text also yields null.
            return val == 0L ? null : val;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 测试归档数据源。
     * 主表未暂存，或当前数据源 ID 为空/未保存时提示"请先暂存"；否则调用 testArchiveDataSource(contentId)。
     */
    private void testCurrentArchiveDataSource() {
        Long mainPk = resolveMainPk();
        if (mainPk == null) {
            // 主表未暂存
            this.getView().showTipNotification("请先暂存");
            return;
        }

        // 取当前编辑的数据源 ID
        String contentId = getPageCache().get("__currentContentId");

        // 无有效数据源 ID → 提示请先暂存
        if (contentId == null || contentId.isEmpty() || isUnsavedContentId(contentId)) {
            this.getView().showTipNotification("请先暂存");
            return;
        }

        testArchiveDataSource(contentId);
    }

    /**
     * 测试当前的辅助数据源 / 文件服务器。
     * <p>
     * 从 cache 取当前激活的 aux tab key，根据前缀分发：
     * - aux_ds_ → testAuxDataSource(tabKey)
     * - aux_fs_ → testAuxFileServer(tabKey)
     */
    private void testCurrentAuxTab() {
        String auxCurrentTab = getPageCache().get("__auxCurrentTab");
        if (auxCurrentTab == null || auxCurrentTab.isEmpty()) {
            // 未选中辅助页签 → 提示请先暂存
            this.getView().showTipNotification("请先暂存");
            return;
        }
        if (auxCurrentTab.startsWith("aux_ds_")) {
            testAuxDataSource(auxCurrentTab);
        } else if (auxCurrentTab.startsWith("aux_fs_")) {
            testAuxFileServer(auxCurrentTab);
        } else {
            // 未识别的页签 → 提示不支持测试
            this.getView().showTipNotification("当前页签不支持测试");
        }
    }

    /**
     * 认证数据源测试。
     *
     * <p>流程要点：
     * 1. 鉴权方式为 no_auth：无需测试，提示后返回。
     * 2. 通过 主表 ID + dstype=AUTH 获取认证数据源。
     * 3. customToken 场景：以 cus_token_interface 构建测试 URL；
     *    若开启二次认证，另在 cache 中标记首次测试待返回。
     * 4. 非 customToken 场景：使用默认 URL 打开测试页。
     */
    private void testAuthDataSource() {
        // String.valueOf turns null into "null". An unset method therefore does not equal
        // "no_auth" and goes on to the lookup.
        String authMethod = String.valueOf(this.getModel().getValue("auth_method_radio_group"));

        // 无鉴权，无需测试
        if ("no_auth".equals(authMethod)) {
            getView().showTipNotification("鉴权方式为无，无需测试");
            return;
        }

        // 获取当前主表 ID
        Long mainPk = resolveMainPk();
        if (mainPk == null) {
            // 主表未暂存
            this.getView().showTipNotification("请先暂存");
            return;
        }

        // 通过 主表 + dstype=AUTH 查找认证数据源
        QFilter[] filters = new QFilter[]{
                new QFilter("group", "=", mainPk),
                new QFilter("eafc_im_dstype", "=", DS_TYPE_AUTH_ID)
        };
        // Only the id is loaded. When several records match, the first one is tested.
        DynamicObject[] records = BusinessDataServiceHelper.load("eafc_im_ds", "id", filters);

        if (records == null || records.length == 0) {
            // 认证数据源尚未创建
            this.getView().showTipNotification("请先暂存");
            return;
        }

        // null means openDsTestPage falls back to its default URL.
        String urlOverride = null;
        if ("customToken".equals(authMethod)) {
            if (isSecondAuthEnabled()) {
                // 开启二次认证：先测试 cus_token_interface，并标记等待首次测试结果
                Object tokenIface = this.getModel().getValue("cus_token_interface");
                // An unset interface path is passed to buildFullUrl as an empty string.
                String firstPath = tokenIface != null && !tokenIface.toString().isEmpty()
                        ? tokenIface.toString() : "";
                urlOverride = buildFullUrl(mainPk, firstPath);

                // The pending marker is written before the page opens, flagging this run as the
                // first step of the two-step test.
                getPageCache().put("__authTestFirstResult", "pending");
            } else {
                // 无二次认证：直接测试 cus_token_interface
                Object tokenIface = this.getModel().getValue("cus_token_interface");
                String requestPath = tokenIface != null && !tokenIface.toString().isEmpty()
                        ? tokenIface.toString() : "";
                urlOverride = buildFullUrl(mainPk, requestPath);
            }
        }
        // 非 customToken 场景：urlOverride 保持 null
        this.openDsTestPage(records[0].getPkValue(), "auth_test_result", urlOverride);
    }

    // ==================== 认证数据源二次认证相关 ====================

    /**
     * 判定当前是否启用了二次认证（customToken + cus_token_second_auth）。
     */
    private boolean isSecondAuthEnabled() {
        String authMethod = safeString(this.getModel().getValue("auth_method_radio_group"));
        if (!"customToken".equals(authMethod)) {
            return false;
        }
        Object val = this.getModel().getValue("cus_token_second_auth");
        // Accepts both a Boolean and the string "true". Anything else, including null, counts as
        // off.
        return Boolean.TRUE.equals(val) || "true".equals(String.valueOf(val));
    }

    /**
     * 打开二次认证接口测试页面，请求路径取 token_second_interface。
     * 未暂存或找不到认证数据源时，以 null 调用 handleSecondAuthTestResult。
     */
    private void openSecondAuthTest() {
        Long mainPk = this.resolveMainPk();
        if (mainPk == null) {
            // 未暂存，直接以空结果回调
            this.handleSecondAuthTestResult(null);
            return;
        }

        // 获取认证数据源 ID
        QFilter[] filters = new QFilter[]{
                new QFilter("group", "=", mainPk),
                new QFilter("eafc_im_dstype", "=", DS_TYPE_AUTH_ID)
        };
        DynamicObject[] records = BusinessDataServiceHelper.load("eafc_im_ds", "id", filters);

        if (records == null || records.length == 0) {
            this.handleSecondAuthTestResult(null);
            return;
        }

        // 二次认证请求路径取 token_second_interface
        Object secondIface = this.getModel().getValue("token_second_interface");
        String secondPath = secondIface != null && !secondIface.toString().isEmpty()
                ? secondIface.toString() : "";
        String url = buildFullUrl(mainPk, secondPath);
        String secondParamJson = buildSecondAuthParamJson();
        Map<String, Object> extraParams = new HashMap<>();
        // The param entry is left out entirely when no JSON is built.
        if (secondParamJson != null) {
            extraParams.put("param", secondParamJson);
        }
        // The result key differs from the first test's "auth_test_result" so the two results can
        // be told apart.
        this.openDsTestPage(records[0].getPkValue(), "auth_test_result_second", url, extraParams);
    }

    /**
     * 将二次认证参数分录转换为 JSON 字符串
     */
    private String buildSecondAuthParamJson() {
        IDataModel model = this.getModel();
        // A null entry collection yields "{}".
        DynamicObjectCollection rows = model.getEntryEntity("second_treeentryentity");
        Map<String, Object> paramMap = new LinkedHashMap<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                String paramName = safeString(row.get("second_parameter_name"));
                // Rows without a parameter name are left out of the JSON.
                if (paramName.isEmpty()) {
                    continue;
                }
                String defaultValue = safeString(row.get("second_default_value"));
                if (!defaultValue.isEmpty()) {
                    paramMap.put(paramName, defaultValue);
                } else {
                    // 根据字段类型使用合理的零值
                    String paramType = safeString(row.get("second_field_type"));
                    // This check is case-sensitive. "Integer" needs its own test because it does
                    // not contain "int". For example, "Integer" gives 0 and "String" gives "".
                    if (paramType.contains("int") || paramType.contains("number") || paramType.contains("Integer")) {
                        paramMap.put(paramName, 0);
                    } else {
                        paramMap.put(paramName, "");
                    }
                }
            }
        }
        // PrettyFormat indents with tabs, and each tab is replaced by four spaces.
        // WriteMapNullValue keeps entries whose value is null.
        return JSON.toJSONString(paramMap,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue
        ).replaceAll("\t", "    ");
    }

    /**
     * 处理二次认证插件返回数据并写入认证测试状态
     */
    private void handleSecondAuthTestResult(Object returnData) {
        String firstResult = this.getPageCache().get("__authTestFirstResult");
        // The first-step result is removed as soon as it is read, so a later second-step callback
        // cannot pair with a stale first result.
        this.getPageCache().remove("__authTestFirstResult");
        String secondResult;
        if (returnData != null) {
            String result = returnData.toString();
            // This is a substring match: any return text containing either word counts as success.
            if (result.contains("success") || result.contains("成功")) {
                secondResult = "success";
            } else {
                secondResult = "error";
            }
        } else {
            secondResult = "error";
        }
        // 两步都成功才算成功
        String finalResult = ("success".equals(firstResult) && "success".equals(secondResult))
                ? "success" : "error";
        this.getModel().setValue("auth_test_result", finalResult);
        persistTestResult("auth_test_result", finalResult);
        // The auth snapshot is re-taken after the result is written. The snapshot excludes
        // auth_test_result, so writing the result does not count as a change.
        this.getPageCache().put("__authSnapshot", captureAuthSnapshot());
    }

    /**
     * 查找当前连接器下杂项类型的第一条数据源记录，并打开 eafc_im_ds_test 测试页面
     */
    private void testArchiveDataSource(String contentId) {
        Long mainPk = resolveMainPk();
        // Testing needs a saved main record. The same prompt is shown when no list-type data
        // source exists yet.
        if (mainPk == null) {
            this.getView().showTipNotification("请先暂存");
            return;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("group", "=", mainPk),
                new QFilter("eafc_im_dstype", "=", DS_TYPE_LIST_ID)
        };
        DynamicObject[] records = BusinessDataServiceHelper.load(
                "eafc_im_ds", "id,name", filters);
        if (records == null || records.length == 0) {
            this.getView().showTipNotification("请先暂存");
            return;
        }
        // Only the first record returned by load is tested.
        Object firstDsId = records[0].getPkValue();
        openDsTestPage(firstDsId, "list_test_result");
    }

    /**
     * 辅助数据源：打开 eafc_im_ds_test 测试页面
     */
    private void testAuxDataSource(String tabKey) {
        // Auxiliary data-source ids are cached per tab key, and no cached id means the tab has not
        // been saved.
        String dsIdStr = this.getPageCache().get("aux_ds_id_" + tabKey);
        if (dsIdStr == null || dsIdStr.isEmpty()) {
            this.getView().showTipNotification("请先暂存");
            return;
        }
        openDsTestPage(Long.valueOf(dsIdStr), "ds_test_result");
    }

    /**
     * 打开 eafc_im_ds_test 测试页面（自动构建参数）
     */
    private void openDsTestPage(Object dsId, String resultFieldKey) {
        openDsTestPage(dsId, resultFieldKey, null, null);
    }

    private void openDsTestPage(Object dsId, String resultFieldKey, String urlOverride) {
        openDsTestPage(dsId, resultFieldKey, urlOverride, null);
    }

    /**
     * 打开 eafc_im_ds_test 测试页面。
     * urlOverride: 已拼接好的 url，若为 null 则从数据源记录推导。
     * extraParams: 额外注入到 customParams 的参数，key 为参数名，value 参数值。
     */
    private void openDsTestPage(Object dsId, String resultFieldKey, String urlOverride, Map<String, Object> extraParams) {
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(dsId, "eafc_im_ds");
        if (ds == null) {
            this.getView().showTipNotification("数据源记录不存在");
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eafc_im_ds_test");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        // 构建参数
        Map<String, Object> params = buildDsTestParams(ds);
        // 覆盖由外部提供的 url
        if (urlOverride != null) {
            params.put("url", urlOverride);
        }
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        fsp.setCustomParams(params);
        // The callback id carries the field that should receive the test result when the dialog
        // closes.
        fsp.setCloseCallBack(new CloseCallBack(this, "dsTestCallback_" + resultFieldKey));
        this.getView().showForm(fsp);
    }

    /**
     * 根据 eafc_im_system 的 eafc_http_protocol / eafc_ip / eafc_port 构建授权测试的基础地址
     */
    private String resolveAuthTestBaseUrl(Long mainPk) {
        try {
            DynamicObject system = BusinessDataServiceHelper.loadSingle(
                    mainPk,
                    "eafc_im_system");
            // A missing system record or an error yields "" rather than a partial address.
            if (system == null) {
                return "";
            }
            String protocol = "1".equals(system.getString("eafc_http_protocol")) ? "http" : "https";
            String ip = StringUtil.defaultIfBlank(system.getString("eafc_ip"), "");
            int port = system.getInt("eafc_port");
            String portPart = (port != 0) ? (":" + port) : "";
            return protocol + "://" + ip + portPart;
        } catch (Exception e) {
            log.error("解析授权测试基础URL失败: {}", e.getMessage());
            return "";
        }
    }

    /**
     * 构建完整 URL
     */
    private String buildFullUrl(Long mainPk, String requestPath) {
        try {
            DynamicObject system = BusinessDataServiceHelper.loadSingle(
                    mainPk,
                    "eafc_im_system");
            // When the system record is missing or loading fails, the path is returned unchanged
            // without a base.
            if (system == null) {
                return requestPath;
            }
            String protocol = "1".equals(system.getString("eafc_http_protocol")) ? "http" : "https";
            String ip = StringUtil.defaultIfBlank(system.getString("eafc_ip"), "");
            int port = system.getInt("eafc_port");
            String portPart = (port != 0) ? (":" + port) : "";
            if (requestPath.isEmpty()) {
                return protocol + "://" + ip + portPart;
            }
            // 判断 requestPath 是否以 / 开头
            if (requestPath.startsWith("/")) {
                return (protocol + "://" + ip + portPart) + requestPath;
            } else {
                return (protocol + "://" + ip + portPart) + "/" + requestPath;
            }
        } catch (Exception e) {
            log.error("构建完整URL失败: {}", e.getMessage());
            return requestPath;
        }
    }

    /**
     * 从数据源 DynamicObject 构建测试需要的参数 Map。
     * 使用入参分录（参数名称/字段类型/默认值）作为入参值。
     */
    private Map<String, Object> buildDsTestParams(DynamicObject ds) {
        Map<String, Object> params = Maps.newHashMap();
        // name
        ILocaleString nameValue = ds.getLocaleString("name");
        // The locale value of the name is preferred, with the raw string as fallback.
        params.put("name", nameValue != null ? nameValue.getLocaleValue() : ds.getString("name"));
        // url = baseUrl + requestUrl
        DynamicObject group = ds.getDynamicObject("group");
        String url;
        if (group != null) {
            DynamicObject system = BusinessDataServiceHelper.loadSingle(
                    group.getPkValue(),
                    "eafc_im_system");
            String protocol = "1".equals(system.getString("eafc_http_protocol")) ? "http" : "https";
            String ip = StringUtil.defaultIfBlank(system.getString("eafc_ip"), "");
            int port = system.getInt("eafc_port");
            String portPart = (port != 0) ? (":" + port) : "";
            String requestUrl = StringUtil.defaultIfBlank(ds.getString("eafc_request_url"), "");
            if (requestUrl.isEmpty()) {
                url = protocol + "://" + ip + portPart;
            } else if (requestUrl.startsWith("/")) {
                url = (protocol + "://" + ip + portPart) + requestUrl;
            } else {
                url = (protocol + "://" + ip + portPart) + "/" + requestUrl;
            }
        } else {
            url = StringUtil.defaultIfBlank(ds.getString("eafc_request_url"), "");
        }
        // 分录 eafc_entryentity_in：参数名称 / 字段类型 / 默认值
        DynamicObjectCollection entity = ds.getDynamicObjectCollection("eafc_entryentity_in");
        DynamicObjectCollection headerEntity = ds.getDynamicObjectCollection("fpy_entryentity_header");
        // Duplicate header names keep the last row's value. LinkedHashMap keeps row order in the
        // JSON.
        String headerJson = JSON.toJSONString(headerEntity.stream().collect(Collectors.toMap(
                        p -> p.getString("fpy_req_header_name"),
                        p -> Objects.toString(p.getString("fpy_req_header_value"), ""),
                        (a, b) -> b,
                        LinkedHashMap::new)),
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
        // 构建参数 JSON（字段类型决定类型，默认值决定值）
        Map<String, Object> paramMap = new LinkedHashMap<>();
        for (DynamicObject p : entity) {
            // The data-source parameter name is preferred, and the plain request parameter name is
            // used when it is blank. Rows with neither name are left out of the JSON.
            String paramName = StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name"));
            if (paramName == null || paramName.isEmpty()) {
                continue;
            }
            String defaultValue = p.getString("eafc_default_value");
            if (defaultValue != null && !defaultValue.isEmpty()) {
                paramMap.put(paramName, defaultValue);
            } else {
                // 根据字段类型使用合理的零值
                String paramType = StringUtil.defaultIfBlank(p.getString("eafc_req_param_type"), "");
                // Same zero-value rule as the second-auth entry: a type containing "int", "number"
                // or "Integer" gives 0, any other type gives "".
                if (paramType.contains("int") || paramType.contains("number") || paramType.contains("Integer")) {
                    paramMap.put(paramName, 0);
                } else {
                    paramMap.put(paramName, "");
                }
            }
        }
        String paramJson = JSON.toJSONString(paramMap,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");
        String interfaceType = ds.getString("eafc_interface_type");
        params.put("interfaceType", interfaceType);
        // Only interface type "1" takes this branch. Any other value, including null, builds a
        // SOAP body instead.
        if ("1".equals(interfaceType)) {
            String requestType = ds.getString("eafc_request_type");
            params.put("requestType", requestType);
            // With request type "2", parameters travel only in the param JSON and are not appended
            // to the url.
            if (StringUtil.equals(requestType, "2")) {
                // 不拼接url参数
            } else {
                // 拼接url参数
                String query = entity.stream().map(p ->
                        StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")) + "=" + Objects.toString(p.getString("eafc_default_value"), "")
                ).collect(Collectors.joining("&"));
                if (!query.isEmpty()) {
                    url = url + "?" + query;
                }
            }
            params.put("param", paramJson);
            params.put("header", headerJson);
        } else {
            String soapType = ds.getString("eafc_soap_type");
            params.put("soapType", soapType);
            params.put("namespace", ds.getString("eafc_ws_namespace"));
            params.put("method", ds.getString("eafc_ws_method"));
            params.put("soapAction", ds.getString("eafc_soap_action"));
            Map<String, Object> soapParamMap = entity.stream().collect(Collectors.toMap(
                    p -> StringUtil.defaultIfBlank(p.getString("eafc_req_ds_param_name"), p.getString("eafc_req_param_name")),
                    p -> Objects.toString(p.getString("eafc_default_value"), ""),
                    (a, b) -> b,
                    LinkedHashMap::new));
            // soap xml
            params.put("param", getSoapXml(soapParamMap, soapType + "", ds.getString("eafc_ws_namespace") + "", ds.getString("eafc_ws_method") + ""));
            // header
            params.put("header", headerJson);
        }
        // The url is set after any query is appended. openDsTestPage may later replace it with
        // urlOverride, and extraParams are applied last, so they can replace any key.
        params.put("url", url);
        // dsType
        DynamicObject dsType = ds.getDynamicObject("eafc_im_dstype");
        // Without a data-source type, no dsType parameter is sent and auth variables are not
        // fetched.
        String dsTypeNumber = (dsType != null) ? dsType.getString("number") : null;
        if (dsType != null) {
            params.put("dsType", dsTypeNumber);
        }
        // 测试变量池：认证变量 + 签名变量
        Map<String, String> combinedVars = new LinkedHashMap<>();
        // 认证变量（数据源类型编码不为 1 时）
        if (group != null && dsTypeNumber != null && !"1".equals(dsTypeNumber)) {
            try {
                Map<String, String> authVars = ConnectorAuthTokenService.getInstance().refreshAuthVariables(
                        group.getPkValue(), null);
                if (authVars != null && !authVars.isEmpty()) {
                    combinedVars.putAll(authVars);
                    log.info("[测试变量预取] dsType={}, 获取到授权变量 keys={}", dsTypeNumber, authVars.keySet());
                } else {
                    log.info("[测试变量预取] dsType={}, 未获取到授权变量，测试将使用模板原文", dsTypeNumber);
                }
            } catch (Exception ex) {
                log.error("[测试变量预取] 预取授权变量失败，测试将使用模板原文: {}", ex.getMessage());
            }
        }
        // 签名变量预取（读取签名算法配置，计算签名结果注入为变量）
        DynamicObjectCollection sigEntry = ds.getDynamicObjectCollection("signature_entryentity");
        if (sigEntry != null && !sigEntry.isEmpty()) {
            try {
                List<DynamicObject> sortedSigRows = new ArrayList<>(sigEntry);
                // Sorting by seq fixes the order in which values are joined into the signature
                // source text, so reordering rows changes the computed signature.
                sortedSigRows.sort(Comparator.comparingInt(a -> toSeq(a.get("seq"))));
                StringBuilder sigSourceText = new StringBuilder();
                int enabledSigCount = 0;
                for (DynamicObject row : sortedSigRows) {
                    Object enableVal = row.get("signature_enable");
                    // A row counts as enabled only if its value is Boolean TRUE or the text
                    // "true". Anything else, including null, skips the row.
                    boolean enabled = Boolean.TRUE.equals(enableVal) || "true".equals(String.valueOf(enableVal));
                    log.info("[测试签名提取] 分录行: enableVal={}, enabled={}, varName={}",
                            enableVal, enabled, safeString(row.get("signature_variable_name")));
                    if (!enabled) continue;
                    enabledSigCount++;
                    // 签名变量值：优先从预置签名变量映射表获取实际值
                    String varName = safeString(row.get("signature_variable_name"));
                    if (!varName.isEmpty()) {
                        String presetVal = ConnectorAuthTokenService.resolvePresetSignatureVariable(varName);
                        if (presetVal != null) {
                            // 避免覆盖认证接口已提供的值
                            combinedVars.putIfAbsent(varName, presetVal);
                            // The signature source text is the enabled rows' values joined with no
                            // separator, in seq order. For example, row A resolves to preset "x1"
                            // and row B has no preset, so the text becomes "x1B".
                            sigSourceText.append(presetVal);
                        } else {
                            sigSourceText.append(varName);
                        }
                    }
                }
                log.info("[测试签名提取] 分录总行数={}, 启用行数={}, sigSourceText={}",
                        sortedSigRows.size(), enabledSigCount, sigSourceText);
                // Enabled rows with an empty variable name still raise this count, so a signature
                // can be computed over an empty source text.
                if (enabledSigCount > 0) {
                    String algorithm = StringUtil.defaultIfBlank(ds.getString("signature_algorithm"), "");
                    String rawSigKey = StringUtil.defaultIfBlank(ds.getString("signature_key"), "");
                    log.info("[测试签名提取] algorithm={}, rawSigKey={}", algorithm,
                            rawSigKey.isEmpty() ? "(空)" : "(已设置,长度=" + rawSigKey.length() + ")");
                    // Both settings must be non-blank. The key itself is not passed to
                    // computeSignature. After stripBraces it becomes the variable name that
                    // receives the result.
                    if (!algorithm.isEmpty() && !rawSigKey.isEmpty()) {
                        String sigResult = computeSignature(algorithm, sigSourceText.toString());
                        log.info("[测试签名提取] computeSignature 返回: {}", sigResult);
                        if (sigResult != null) {
                            String signatureKeyName = stripBraces(rawSigKey);
                            if (!signatureKeyName.isEmpty()) {
                                // 避免覆盖认证接口已提供的值
                                combinedVars.putIfAbsent(signatureKeyName, sigResult);
                                log.info("[测试签名提取] 签名结果注入变量池: signature_key={}, sigResult={}",
                                        signatureKeyName, sigResult);
                            }
                        }
                    }
                }
                log.info("[测试签名提取] 签名变量已提取, keys={}", combinedVars.keySet());
            } catch (Exception ex) {
                log.error("[测试签名提取] 提取签名变量失败: {}", ex.getMessage());
            }
        } else {
            log.info("[测试签名提取] signature_entryentity 为空: sigEntry={}", sigEntry == null ? "null" : "size=" + sigEntry.size());
        }
        // authVars is sent only when at least one auth or signature variable was collected.
        if (!combinedVars.isEmpty()) {
            params.put("authVars", JSON.toJSONString(combinedVars));
        }
        return params;
    }

    /**
     * 文件服务器：直接测试连接并提示
     */
    private void testAuxFileServer(String tabKey) {
        String fsIdStr = this.getPageCache().get("aux_fs_id_" + tabKey);
        if (fsIdStr == null || fsIdStr.isEmpty()) {
            this.getView().showTipNotification("请先暂存");
            return;
        }
        DynamicObject fsRecord = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(fsIdStr), "eafc_im_fs");
        if (fsRecord == null) {
            this.getView().showTipNotification("文件服务器记录不存在，请先暂存");
            return;
        }
        FileSystem fileSystem = new FileSystem();
        fileSystem.setType(fsRecord.getString("eafc_fs_type"));
        fileSystem.setIp(fsRecord.getString("eafc_fs_ip"));
        Object portVal = fsRecord.get("eafc_fs_port");
        // A null port stays null instead of being parsed.
        fileSystem.setPort(portVal != null ? Integer.valueOf(portVal.toString()) : null);
        fileSystem.setUser(fsRecord.getString("eafc_fs_user"));
        fileSystem.setPassword(fsRecord.getString("eafc_fs_pwd"));
        fileSystem.setBucket(fsRecord.getString("eafc_fs_bucket"));
        // 挂载目录类型（4）只录入挂载路径，以它作为要检查的目录
        fileSystem.setWorkDir(fsRecord.getString("4".equals(fileSystem.getType()) ? "eafc_nfs_path" : "eafc_work_dir"));
        try {
            FileSystemService fileSystemService = FileSystemFactory.getFileSystemService(fileSystem);
            if (fileSystemService != null && fileSystemService.testConnect()) {
                this.getView().showSuccessNotification("连接成功");
                this.getModel().setValue("fs_test_result", "success");
                persistFsTestResult(Long.valueOf(fsIdStr), "success");
            } else {
                this.getView().showErrorNotification("连接失败");
                this.getModel().setValue("fs_test_result", "error");
                persistFsTestResult(Long.valueOf(fsIdStr), "error");
            }
            if (fileSystemService != null) {
                fileSystemService.close();
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification("测试异常：" + ex.getMessage());
            this.getModel().setValue("fs_test_result", "error");
            persistFsTestResult(Long.valueOf(fsIdStr), "error");
        }
        // The tab is saved first, then its cached aux_fs_data_ entry becomes the new snapshot and
        // the dirty flag for the tab is cleared.
        saveAuxTabData(tabKey);
        this.getPageCache().put("__auxSnapshot_" + tabKey, this.getPageCache().get("aux_fs_data_" + tabKey));
        this.getPageCache().remove("__auxDirty_" + tabKey);
    }

    /**
     * 捕获认证页签当前状态快照（不含测试结果字段）
     */
    private String captureAuthSnapshot() {
        IDataModel model = this.getModel();
        JSONObject snap = new JSONObject();
        for (String formField : DS_FIELD_MAPPING.values()) {
            // The test result field is excluded, so recording a result never makes the snapshot
            // differ.
            if ("auth_test_result".equals(formField)) continue;
            snap.put(formField, snapshotValue(model.getValue(formField)));
        }
        // Entry snapshots are stored under keys prefixed "__", next to the plain form-field
        // values.
        snap.put("__firstEntry", captureEntrySnapshot(model, "first_treeentryentity", DS_ENTRY_IN_FIELD_MAPPING.values()));
        snap.put("__secondEntry", captureEntrySnapshot(model, "second_treeentryentity", SECOND_ENTRY_FIELD_MAPPING.values()));
        snap.put("__signatureEntry", captureEntrySnapshot(model, "signature_entryentity", SIGNATURE_ENTRY_FIELD_MAPPING.values()));
        return snap.toJSONString();
    }

    /**
     * 捕获杂项获取数据源页签当前状态快照（不含测试结果字段）
     */
    private String captureListSnapshot() {
        IDataModel model = this.getModel();
        JSONObject snap = new JSONObject();
        for (String formField : LIST_DS_FIELD_MAPPING.values()) {
            // The test result field is excluded, so recording a result never makes the snapshot
            // differ.
            if ("list_test_result".equals(formField)) continue;
            snap.put(formField, snapshotValue(model.getValue(formField)));
        }
        snap.put("__inEntry", captureEntrySnapshot(model, "in_treeentryentity", LIST_DS_ENTRY_IN_FIELD_MAPPING.values()));
        snap.put("__headerEntry", captureEntrySnapshot(model, "list_head_entryentity", LIST_DS_HEADER_FIELD_MAPPING.values()));
        return snap.toJSONString();
    }

    /**
     * 通用快照采集方法，提取实体分录数据为快照JSON数组。
     * 基础资料字段取PkValue，取值异常时记为空字符串。
     */
    private JSONArray captureEntrySnapshot(IDataModel model, String entryKey, Collection<String> fieldNames) {
        JSONArray arr = new JSONArray();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (rows == null) {
            return arr;
        }
        for (DynamicObject row : rows) {
            JSONObject rowJson = new JSONObject();
            for (String field : fieldNames) {
                try {
                    Object v = row.get(field);
                    // Base data fields are stored by primary key as a string. A null value becomes
                    // the string "null".
                    rowJson.put(field, v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                            : String.valueOf(v));
                } catch (Exception ignore) {
                    // A field that cannot be read is stored as "", so the row keeps the same set
                    // of keys as the other rows.
                    rowJson.put(field, "");
                }
            }
            arr.add(rowJson);
        }
        return arr;
    }

    /**
     * 提取字段值为快照字符串。
     * 基础资料字段返回PkValue，普通字段返回值本身。
     */
    private static String snapshotValue(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    /**
     * 判断认证配置区是否有变动。
     * 新建模式下认为有变动。
     */
    private boolean isAuthChanged(boolean isNew) {
        if (isNew) {
            return true; // 新建模式视为有变动
        }
        String oldSnapshot = this.getPageCache().get("__authSnapshot");
        String newSnapshot = captureAuthSnapshot();
        // Objects.equals also covers a baseline that was never cached: a null old snapshot counts
        // as changed unless the new one is null too.
        return !Objects.equals(oldSnapshot, newSnapshot);
    }

    /**
     * 判断清单配置区是否有变动。
     * 新建模式下认为有变动。
     */
    private boolean isListChanged(boolean isNew) {
        if (isNew) {
            return true; // 新建模式视为有变动
        }
        String oldSnapshot = this.getPageCache().get("__listSnapshot");
        String newSnapshot = captureListSnapshot();
        return !Objects.equals(oldSnapshot, newSnapshot);
    }

    /**
     * 判断辅助数据区指定页签是否有变动，依据页面缓存中的脏标记。
     */
    private boolean isAuxTabChanged(String tabKey) {
        // 检查脏标记
        String dirty = this.getPageCache().get("__auxDirty_" + tabKey);
        // Only the exact string "true" counts as dirty. A missing mark means unchanged.
        if ("true".equals(dirty)) {
            return true;
        }
        return false;
    }

    /**
     * 刷新所有区域快照基线，并清除辅助数据页签的脏标记。
     */
    private void refreshAllSnapshots() {
        // 认证配置快照
        this.getPageCache().put("__authSnapshot", captureAuthSnapshot());
        // 清单配置快照
        this.getPageCache().put("__listSnapshot", captureListSnapshot());
        // 辅助数据快照
        String dynTabs = this.getPageCache().get("__auxDynTabs");
        if (dynTabs != null && !dynTabs.isEmpty()) {
            // __auxDynTabs is a comma-separated list of tab keys. Empty pieces such as the middle
            // of "a,,b" are skipped.
            for (String tabKey : dynTabs.split(",")) {
                if (tabKey.isEmpty()) {
                    continue;
                }
                // The dirty mark is removed together with the new baseline, so isAuxTabChanged
                // reports false for this tab until it is marked again.
                this.getPageCache().remove("__auxDirty_" + tabKey);
                // Tab keys starting with "aux_ds_" read data-source data and all others read
                // file-server data, so "aux_ds_3" reads "aux_ds_data_aux_ds_3" and "aux_fs_2"
                // reads "aux_fs_data_aux_fs_2".
                String prefix = tabKey.startsWith("aux_ds_") ? "aux_ds_data_" : "aux_fs_data_";
                String currentData = this.getPageCache().get(prefix + tabKey);
                this.getPageCache().put("__auxSnapshot_" + tabKey, currentData);
            }
        }
    }

    /**
     * 预构建所有动态辅助数据页签的快照。
     */
    private void captureAllAuxSnapshots() {
        String dynTabs = this.getPageCache().get("__auxDynTabs");
        if (dynTabs == null || dynTabs.isEmpty()) {
            return;
        }
        for (String tabKey : dynTabs.split(",")) {
            if (tabKey.isEmpty()) {
                continue;
            }
            // Uses the same prefix rule as refreshAllSnapshots, so both write comparable baselines
            // under "__auxSnapshot_" plus the tab key.
            String prefix = tabKey.startsWith("aux_ds_") ? "aux_ds_data_" : "aux_fs_data_";
            String currentData = this.getPageCache().get(prefix + tabKey);
            this.getPageCache().put("__auxSnapshot_" + tabKey, currentData);
        }
    }

    /**
     * 持久化测试结果到数据源基础资料。
     *
     * @param resultField 结果类型标识
     * @param testResult  测试结果
     */
    private void persistTestResult(String resultField, String testResult) {
        try {
            Long mainPk = resolveMainPk();
            DynamicObject dsToUpdate = null;
            // Without a main primary key nothing is loaded, and no result is saved.
            if ("auth_test_result".equals(resultField) && mainPk != null) {
                QFilter[] filters = {new QFilter("group", "=", mainPk),
                        new QFilter("eafc_im_dstype", "=", DS_TYPE_AUTH_ID)};
                DynamicObject[] records = BusinessDataServiceHelper.load("eafc_im_ds", "id", filters);
                if (records != null && records.length > 0) {
                    // Only the first matching data source gets the result. Any other match keeps
                    // its old value.
                    dsToUpdate = BusinessDataServiceHelper.loadSingle(records[0].getPkValue(), "eafc_im_ds");
                }
            } else if ("list_test_result".equals(resultField) && mainPk != null) {
                QFilter[] filters = {new QFilter("group", "=", mainPk),
                        new QFilter("eafc_im_dstype", "=", DS_TYPE_LIST_ID)};
                DynamicObject[] records = BusinessDataServiceHelper.load("eafc_im_ds", "id", filters);
                if (records != null && records.length > 0) {
                    dsToUpdate = BusinessDataServiceHelper.loadSingle(records[0].getPkValue(), "eafc_im_ds");
                }
            } else if ("ds_test_result".equals(resultField)) {
                String auxCurrentTab = this.getPageCache().get("__auxCurrentTab");
                if (auxCurrentTab != null && auxCurrentTab.startsWith("aux_ds_")) {
                    String dsIdStr = this.getPageCache().get("aux_ds_id_" + auxCurrentTab);
                    if (dsIdStr != null && !dsIdStr.isEmpty()) {
                        // A non-numeric cached ID throws here. The catch below logs it.
                        dsToUpdate = BusinessDataServiceHelper.loadSingle(Long.valueOf(dsIdStr), "eafc_im_ds");
                    }
                }
            }
            if (dsToUpdate != null) {
                dsToUpdate.set("eafc_test_result", testResult);
                SaveServiceHelper.save(new DynamicObject[]{dsToUpdate});
            }
        } catch (Exception e) {
            log.error("测试结果持久化失败: field={}, result={}", new Object[]{resultField, testResult, e});
        }
    }

    /**
     * 持久化测试结果到文件服务器。
     *
     * @param fsId       文件服务器ID
     * @param testResult 测试结果
     */
    private void persistFsTestResult(Long fsId, String testResult) {
        try {
            DynamicObject fsRecord = BusinessDataServiceHelper.loadSingle(fsId, "eafc_im_fs");
            if (fsRecord != null) {
                fsRecord.set("eafc_test_result", testResult);
                SaveServiceHelper.save(new DynamicObject[]{fsRecord});
            }
        } catch (Exception e) {
            log.error("文件服务器测试结果持久化失败: fsId={}, result={}", new Object[]{fsId, testResult, e});
        }
    }

    /**
     * Builds a SOAP request with one child element per map entry, in the map's iteration order.
     */
    private static String getSoapXml(Map<String, Object> paramMap, String soapType, String namespace, String method) {
        StringBuilder soapXml = new StringBuilder();
        soapXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

        // 根据SOAP1.1 1.2得到不同的xml
        if ("1".equals(soapType)) {
            soapXml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");
        } else {
            soapXml.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">\r\n");
        }

        soapXml.append("    <soap:Header/>\r\n");
        soapXml.append("    <soap:Body>\r\n");
        // The namespace is declared as the default on the method element, so every parameter
        // element inherits it.
        soapXml.append("        <").append(method).append(" ").append("xmlns=\"").append(namespace).append("\">\r\n");

        if (!paramMap.isEmpty()) {
            // Values are written through their toString, and a null value is written as the text
            // "null".
            paramMap.forEach((key, value) -> soapXml.append("            <").append(key).append(">").append(value)
                    .append("</").append(key).append(">\r\n"));
        }

        soapXml.append("        </").append(method).append(">\r\n");
        soapXml.append("    </soap:Body>\r\n");
        soapXml.append("</soap:Envelope>");

        return soapXml.toString();
    }

    /**
     * True only while this class itself is deleting or clearing rows.
     */
    /**
     * Set only while a type change deletes descendant rows, so that afterDeleteRow skips its
     * recalculation for each single delete. It is reset in a finally block so that a failing
     * delete cannot leave recalculation switched off for later user deletes.
     */
    private boolean clearingChildRowsForTypeChange = false;

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // This handler re-enters itself, because the row deletions below go through the model and
        // raise beforeDeleteRow again. While the flag is set, those nested events pass straight
        // through without validation or cancelling.
        if (clearingChildRowsForTypeChange) {
            return;
        }
        EntryProp entryProp = e.getEntryProp();
        if (entryProp == null) {
            super.beforeDeleteRow(e);
            return;
        }
        String entryName = entryProp.getName();
        boolean isInEntry = "in_treeentryentity".equals(entryName);
        boolean isOutEntry = "out_treeentryentity".equals(entryName);
        if (!isInEntry && !isOutEntry) {
            super.beforeDeleteRow(e);
            return;
        }
        // The type column has a different name in each entry, and it decides whether a parent row
        // needs children.
        String fieldTypeKey = isInEntry ? "list_cfg_in_field_type" : "arc_cfg_out_field_type";
        int[] rowIndexs = e.getRowIndexs();
        // With a null or empty index list, nothing is checked and the deletion is not cancelled.
        if (rowIndexs != null && rowIndexs.length != 0) {
            DynamicObjectCollection rows = getModel().getEntryEntity(entryName);
            // With no rows for this entry, return without cancelling.
            if (rows == null) {
                return;
            }
            Set<Object> deletedRowIds = new HashSet<Object>();
            for (int idx : rowIndexs) {
                // Indices outside the collection are ignored here and in every later pass over
                // rowIndexs.
                if (idx >= 0 && idx < rows.size()) {
                    Object rowId = rows.get(idx).get("id");
                    if (rowId != null) {
                        deletedRowIds.add(rowId);
                    }
                }
            }
            Map<Object, Integer> deleteCountByParent = new HashMap<Object, Integer>();
            for (int idx : rowIndexs) {
                if (idx >= 0 && idx < rows.size()) {
                    Object pid = rows.get(idx).get("pid");
                    // A null or 0L pid marks a top-level row. Such rows have no parent to protect
                    // and are not counted.
                    if (pid != null && !Long.valueOf(0L).equals(pid)) {
                        deleteCountByParent.merge(pid, 1, Integer::sum);
                    }
                }
            }
            for (Map.Entry<Object, Integer> entry : deleteCountByParent.entrySet()) {
                Object parentId = entry.getKey();
                int deleteCount = entry.getValue().intValue();
                // When the parent is deleted in the same request, its children go with it, so the
                // at-least-one-child rule does not apply.
                if (deletedRowIds.contains(parentId)) {
                    continue;
                }
                DynamicObject parentRow = isInEntry ? findInEntryRowById(rows, parentId)
                        : findOutEntryRowById(rows, parentId);
                if (parentRow == null) {
                    continue;
                }
                String parentType = safeString(parentRow.get(fieldTypeKey));
                // Only parents of type object or array must keep at least one child. Other types
                // may lose all of theirs.
                if (!"object".equals(parentType) && !"array".equals(parentType)) {
                    continue;
                }
                int remaining = 0;
                for (DynamicObject child : rows) {
                    if (parentId.equals(child.get("pid"))) {
                        remaining++;
                    }
                }
                // remaining counts every current child of the parent, including the ones being
                // deleted. A parent with 2 children allows deleting 1 (2 > 1) but blocks deleting
                // both (2 <= 2). One blocked parent cancels the whole deletion.
                if (remaining <= deleteCount) {
                    getView().showTipNotification(ResManager.loadKDString("对象或数组类型必须至少有一条子数据。", "EditConnectorFormPlugin_80", "eafc-syset", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
            boolean hasRowWithChild = false;
            for (int idx : rowIndexs) {
                if (idx >= 0 && idx < rows.size()) {
                    Object rowId = rows.get(idx).get("id");
                    // Skip rows with id 0L. Top-level rows carry pid 0L, so they would otherwise
                    // all count as children of such a row.
                    if (rowId != null && !Long.valueOf(0L).equals(rowId)) {
                        for (DynamicObject child : rows) {
                            if (rowId.equals(child.get("pid"))) {
                                hasRowWithChild = true;
                                break;
                            }
                        }
                        if (hasRowWithChild) {
                            break;
                        }
                    }
                }
            }
            // None of the selected rows has children, so return without cancelling and let the
            // normal deletion go ahead.
            if (!hasRowWithChild) {
                return;
            }
            // Raise the flag around the child clearing, so any row deletion it causes skips this
            // handler. finally lowers the flag again even if clearing throws.
            clearingChildRowsForTypeChange = true;
            try {
                for (Object rowId : deletedRowIds) {
                    if (!Long.valueOf(0L).equals(rowId)) {
                        if (isInEntry) {
                            clearChildRowsOfInEntry(rows, rowId);
                        } else {
                            clearChildRowsOfOutEntry(rows, rowId);
                        }
                    }
                }
            } finally {
                clearingChildRowsForTypeChange = false;
            }
            // Cancel the original request and delete the rows by hand instead. The requested
            // indices were taken before the child rows were cleared, so the rows are matched again
            // by the ids collected before the clearing (a requested row with a null id cannot be
            // found again and is left out of the manual deletion).
            e.setCancel(true);
            DynamicObjectCollection updatedRows = getModel().getEntryEntity(entryName);
            List<Integer> indicesToDelete = new ArrayList<Integer>();
            for (Object origRowId : deletedRowIds) {
                for (int j = 0; j < updatedRows.size(); ++j) {
                    if (origRowId.equals(updatedRows.get(j).get("id"))) {
                        indicesToDelete.add(j);
                        break;
                    }
                }
            }
            // Delete from the highest index down, so removing one row never shifts the index of a
            // row still waiting to be deleted. For example, indices [2, 5] are deleted as 5 and
            // then 2.
            indicesToDelete.sort(Comparator.reverseOrder());
            clearingChildRowsForTypeChange = true;
            try {
                for (int deleteIdx : indicesToDelete) {
                    updatedRows.get(deleteIdx).set("pid", 0L);
                    getModel().deleteEntryRow(entryName, deleteIdx);
                }
            } finally {
                clearingChildRowsForTypeChange = false;
            }
            // The default deletion was cancelled, so the view refresh and the path recalculation
            // have to happen here. The in entry also recalculates value sources.
            getView().updateView(entryName);
            if (isInEntry) {
                recalculateNodePaths();
                recalculateValueSources();
            } else {
                recalculateOutNodePaths();
            }
        }
    }

    /**
     * Keys are fields of the eafc_im_system record and values are form fields; loadFromTarget
     * copies each key's value into its mapped form field.
     */
    // ---- 字段映射表 ----
    private static final Map<String, String> FIELD_MAPPING;
    /**
     * 认证配置字段映射（值为表单字段）
     */
    private static final Map<String, String> DS_FIELD_MAPPING;
    /**
     * 杂项获取数据源字段映射（值为表单字段）
     */
    private static final Map<String, String> LIST_DS_FIELD_MAPPING;
    private static final Pattern TEMPLATE_VAR_PATTERN;
    /** 系统变量字段名集合 */
    private static final Set<String> SYSTEM_VARIABLE_FIELDS;
    /**
     * 一次认证参数分录字段映射（值为表单分录字段）
     */
    private static final Map<String, String> DS_ENTRY_IN_FIELD_MAPPING;
    /**
     * In every mapping the key is the data-source field and the value is the form field. The write
     * methods copy value to key, and the load methods copy key to value.
     */
    /**
     * 二次认证参数分录字段映射（值为表单分录字段）
     */
    private static final Map<String, String> SECOND_ENTRY_FIELD_MAPPING;
    /**
     * 签名分录字段映射（值为表单分录字段）
     */
    private static final Map<String, String> SIGNATURE_ENTRY_FIELD_MAPPING;
    private static final Map<String, String> DS_ENTRY_OUT_FIELD_MAPPING;
    private static final Map<String, String> RESP_TREE_ENTRY_2_FIELD_MAPPING;
    private static final String[] SIGNATURE_REQUIRED_FIELDS;
    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING;
    // These fields are cleared, cached per tab and restored as one set, so a field added here
    // takes part in all three.
    private static final String[] CONTENT_CLEAR_FIELDS;
    // 提取规则字段映射（第二个树）：数据源字段 -> 表单字段
    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING_2;
    /**
     * Keys are fields of the data source input rows and values are fields of in_treeentryentity.
     */
    /**
     * Key is the entity field and value is the form field, as with FIELD_MAPPING,
     * LIST_DS_HEADER_FIELD_MAPPING and CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING.
     */
    /**
     * 杂项数据源参数分录字段映射（入参分录）
     */
    private static final Map<String, String> LIST_DS_ENTRY_IN_FIELD_MAPPING;
    /**
     * 杂项数据源请求头参数分录字段映射
     */
    private static final Map<String, String> LIST_DS_HEADER_FIELD_MAPPING;
    private static final Map<String, String> CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING;
    /**
     * Keys are form field names and values are entity field paths, the reverse of FIELD_MAPPING.
     * Keep the direction in mind when adding entries.
     */
    /**
     * 辅助面板字段 → 数据源实体字段映射。
     */
    /**
     * The direction is reversed here: key is the form or cached JSON field and value is the entity
     * field. The same holds for DS_HEADER, DS_IN, DS_OUT, AUX_FS and FS_CONN mappings.
     */
    private static final Map<String, String> AUX_DS_FIELD_MAPPING;
    private static final Map<String, String> DS_HEADER_FIELD_MAPPING;
    private static final Map<String, String> DS_IN_FIELD_MAPPING;
    private static final Map<String, String> DS_OUT_FIELD_MAPPING;
    /**
     * 辅助面板字段 → eafc_im_fs 字段映射。
     */
    private static final Map<String, String> AUX_FS_FIELD_MAPPING;
    private static final Map<String, String> FS_CONN_FIELD_MAPPING;
    /**
     * 切换辅助 Tab 时回显或清空的控件 key（主字段）
     */
    private static final String[] DS_CLEAR_FIELDS;
    private static final String[] FS_CLEAR_FIELDS;
    private static final String[] FS_CONN_CLEAR_FIELDS;
    /**
     * 切换时需清空的 entry key
     */
    private static final String[] DS_CLEAR_ENTRIES;
    private static final String[] FS_CLEAR_ENTRIES;
    /**
     * entry 列 key 列表
     */
    private static final String[] DS_HEADER_ENTRY_COLS;
    private static final String[] DS_REQUEST_ENTRY_COLS;
    private static final String[] DS_RESPONSE_ENTRY_COLS;
    private static final String[] FS_CONN_ENTRY_COLS;

    static {
        // Every mapping below is a LinkedHashMap wrapped as unmodifiable, so it iterates in
        // insertion order and cannot be changed after class initialisation.
        Map<String, String> fieldMap = new LinkedHashMap<String, String>(18);
        fieldMap.put("number", "system_number");
        fieldMap.put("name", "system_name");
        fieldMap.put("eafc_desc", "system_desc");
        fieldMap.put("eafc_ip", "service_address");
        fieldMap.put("eafc_port", "port");
        fieldMap.put("eafc_http_protocol", "transmission_protocol");
        fieldMap.put("authentication_method", "auth_method_radio_group");
        FIELD_MAPPING = Collections.unmodifiableMap(fieldMap);

        // The key is the eafc_-side name and the value the list_-prefixed form field, the same
        // direction as in DS_FIELD_MAPPING.
        Map<String, String> listDsFieldMap = new LinkedHashMap<String, String>(16);
        listDsFieldMap.put("number", "list_datasource_number");
        listDsFieldMap.put("name", "list_datasource_name");
        listDsFieldMap.put("eafc_interface_type", "list_interface_type");
        listDsFieldMap.put("eafc_request_type", "list_request_method");
        listDsFieldMap.put("eafc_soap_type", "list_soap_protocol");
        listDsFieldMap.put("eafc_ws_namespace", "list_namespace");
        listDsFieldMap.put("eafc_ws_method", "list_method_name");
        listDsFieldMap.put("eafc_soap_action", "list_soap_action");
        listDsFieldMap.put("eafc_request_url", "list_request_address");
        listDsFieldMap.put("eafc_ds_desc", "list_datasource_desc");
        listDsFieldMap.put("eafc_test_result", "list_test_result");
        LIST_DS_FIELD_MAPPING = Collections.unmodifiableMap(listDsFieldMap);

        Map<String, String> dsFieldMap = new LinkedHashMap<String, String>(16);
        dsFieldMap.put("number", "auth_datasource_number");
        dsFieldMap.put("name", "auth_datasource_name");
        dsFieldMap.put("eafc_interface_type", "auth_interface_type");
        dsFieldMap.put("eafc_request_type", "auth_request_method");
        dsFieldMap.put("eafc_request_url", "auth_request_address");
        dsFieldMap.put("eafc_soap_type", "auth_soap_protocol");
        dsFieldMap.put("eafc_ws_namespace", "auth_namespace");
        dsFieldMap.put("eafc_ws_method", "auth_method_name");
        dsFieldMap.put("eafc_soap_action", "auth_soap_action");
        dsFieldMap.put("eafc_ds_desc", "auth_datasource_desc");
        // The last entries map a field to the same name, unlike the renaming entries before them.
        dsFieldMap.put("protocol_type_radio_group", "protocol_type_radio_group");
        dsFieldMap.put("auth_method_radio_group", "auth_method_radio_group");
        dsFieldMap.put("grant_type", "grant_type");
        dsFieldMap.put("cus_token_interface", "cus_token_interface");
        dsFieldMap.put("cus_token_request_method", "cus_token_request_method");
        dsFieldMap.put("cus_token_second_auth", "cus_token_second_auth");
        dsFieldMap.put("token_second_interface", "token_second_interface");
        dsFieldMap.put("startup_signature", "startup_signature");
        dsFieldMap.put("signature_algorithm", "signature_algorithm");
        dsFieldMap.put("signature_key", "signature_key");
        dsFieldMap.put("eafc_test_result", "auth_test_result");
        DS_FIELD_MAPPING = Collections.unmodifiableMap(dsFieldMap);

        // The match is greedy, and . does not cross line breaks. Searched with find, "{{a}} x
        // {{b}}" matches as one span from the first {{ to the last }}.
        TEMPLATE_VAR_PATTERN = Pattern.compile("\\{\\{.*\\}\\}");

        // These names are compared exactly, including case.
        SYSTEM_VARIABLE_FIELDS = Collections.unmodifiableSet(new HashSet<String>(
                java.util.Arrays.asList("organizationNo", "period", "pageSize", "currentPage",
                        "doctype", "bookNo", "ids")));

        Map<String, String> dsEntryInMap = Maps.newLinkedHashMapWithExpectedSize(6);
        dsEntryInMap.put("eafc_req_param_name", "first_parameter_name");
        dsEntryInMap.put("eafc_req_param_type", "first_field_type");
        dsEntryInMap.put("eafc_req_param_desc", "first_field_desc");
        dsEntryInMap.put("eafc_req_param_need", "first_required");
        dsEntryInMap.put("eafc_req_ds_param_name", "first_datasource_field");
        dsEntryInMap.put("eafc_default_value", "first_default_value");
        DS_ENTRY_IN_FIELD_MAPPING = Collections.unmodifiableMap(dsEntryInMap);

        // Key and value are identical in every entry, so copying through this map moves each value
        // into a field of the same name. The same holds for the signature, second response tree and
        // both extraction-rule maps below.
        Map<String, String> secondEntryMap = Maps.newLinkedHashMapWithExpectedSize(6);
        secondEntryMap.put("second_parameter_name", "second_parameter_name");
        secondEntryMap.put("second_field_type", "second_field_type");
        secondEntryMap.put("second_field_desc", "second_field_desc");
        secondEntryMap.put("second_required", "second_required");
        secondEntryMap.put("second_datasource_field", "second_datasource_field");
        secondEntryMap.put("second_default_value", "second_default_value");
        SECOND_ENTRY_FIELD_MAPPING = Collections.unmodifiableMap(secondEntryMap);

        Map<String, String> signatureEntryMap = Maps.newLinkedHashMapWithExpectedSize(3);
        signatureEntryMap.put("signature_variable_name", "signature_variable_name");
        signatureEntryMap.put("signature_explanation", "signature_explanation");
        signatureEntryMap.put("signature_enable", "signature_enable");
        SIGNATURE_ENTRY_FIELD_MAPPING = Collections.unmodifiableMap(signatureEntryMap);

        Map<String, String> dsEntryOutMap = Maps.newLinkedHashMapWithExpectedSize(4);
        dsEntryOutMap.put("eafc_res_param_name", "resp_field");
        dsEntryOutMap.put("eafc_res_param_type", "resp_field_type");
        dsEntryOutMap.put("eafc_res_param_desc", "resp_field_desc");
        dsEntryOutMap.put("eafc_res_param_need", "resp_required");
        DS_ENTRY_OUT_FIELD_MAPPING = Collections.unmodifiableMap(dsEntryOutMap);

        Map<String, String> respTree2Map = Maps.newLinkedHashMapWithExpectedSize(4);
        respTree2Map.put("resp_field2", "resp_field2");
        respTree2Map.put("resp_field_type2", "resp_field_type2");
        respTree2Map.put("resp_field_desc2", "resp_field_desc2");
        respTree2Map.put("resp_required2", "resp_required2");
        RESP_TREE_ENTRY_2_FIELD_MAPPING = Collections.unmodifiableMap(respTree2Map);

        SIGNATURE_REQUIRED_FIELDS = new String[]{"signature_algorithm", "signature_key"};

        Map<String, String> ruleExtractMap = new LinkedHashMap<String, String>(4);
        ruleExtractMap.put("rule_extracted_field", "rule_extracted_field");
        ruleExtractMap.put("rule_extracted_transform", "rule_extracted_transform");
        ruleExtractMap.put("rule_extracted_variable", "rule_extracted_variable");
        RULE_EXTRACT_FIELD_MAPPING = Collections.unmodifiableMap(ruleExtractMap);

        CONTENT_CLEAR_FIELDS = new String[]{"content_code", "content_name", "content_type", "content_desc", "enable_status_feedback",
                "main_file_archive_way", "print_template", "main_file_server", "attachment_archive_way", "attachment_server", "enable_encryption"};

        Map<String, String> ruleExtractMap2 = new LinkedHashMap<String, String>(4);
        ruleExtractMap2.put("rule_extracted_field2", "rule_extracted_field2");
        ruleExtractMap2.put("rule_extracted_transform2", "rule_extracted_transform2");
        ruleExtractMap2.put("rule_extracted_variable2", "rule_extracted_variable2");
        RULE_EXTRACT_FIELD_MAPPING_2 = Collections.unmodifiableMap(ruleExtractMap2);

        // Same keys as DS_ENTRY_IN_FIELD_MAPPING, but the values are the list_cfg_in columns.
        // beforeDeleteRow reads one of them, list_cfg_in_field_type.
        Map<String, String> listDsEntryInMap = Maps.newLinkedHashMapWithExpectedSize(6);
        listDsEntryInMap.put("eafc_req_param_name", "list_cfg_in_field");
        listDsEntryInMap.put("eafc_req_param_type", "list_cfg_in_field_type");
        listDsEntryInMap.put("eafc_req_param_desc", "list_cfg_in_field_desc");
        listDsEntryInMap.put("eafc_req_param_need", "list_cfg_in_required");
        listDsEntryInMap.put("eafc_req_ds_param_name", "list_cfg_in_ds_field");
        listDsEntryInMap.put("eafc_default_value", "list_default_value");
        LIST_DS_ENTRY_IN_FIELD_MAPPING = Collections.unmodifiableMap(listDsEntryInMap);

        Map<String, String> listDsHeaderMap = Maps.newLinkedHashMapWithExpectedSize(3);
        listDsHeaderMap.put("fpy_req_header_name", "list_parameter_name");
        listDsHeaderMap.put("fpy_req_header_value", "list_parameter_value");
        listDsHeaderMap.put("fpy_req_header_desc", "list_parameter_desc");
        LIST_DS_HEADER_FIELD_MAPPING = Collections.unmodifiableMap(listDsHeaderMap);

        // Extends the four response keys of DS_ENTRY_OUT_FIELD_MAPPING with the datasource field
        // and the arc_cfg_out conversion and main-body columns. beforeDeleteRow reads
        // arc_cfg_out_field_type.
        Map<String, String> contentTreeEntryOutMap = Maps.newLinkedHashMapWithExpectedSize(8);
        contentTreeEntryOutMap.put("eafc_res_param_name", "arc_cfg_out_field");
        contentTreeEntryOutMap.put("eafc_res_param_type", "arc_cfg_out_field_type");
        contentTreeEntryOutMap.put("eafc_res_param_desc", "arc_cfg_out_field_desc");
        contentTreeEntryOutMap.put("eafc_res_param_need", "arc_cfg_out_required");
        contentTreeEntryOutMap.put("eafc_res_ds_param_name", "arc_cfg_out_ds_field");
        contentTreeEntryOutMap.put("arc_cfg_out_conver_rule", "arc_cfg_out_conver_rule");
        contentTreeEntryOutMap.put("arc_cfg_out_conver_para", "arc_cfg_out_conver_para");
        contentTreeEntryOutMap.put("arc_cfg_out_main_body", "arc_cfg_out_main_body");
        CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING = Collections.unmodifiableMap(contentTreeEntryOutMap);

        // The direction is reversed compared with DS_FIELD_MAPPING. Here the keys are the
        // form-side names and the values the eafc_ or plain entity names.
        Map<String, String> auxDsMap = new LinkedHashMap<String, String>(16);
        auxDsMap.put("datasource_name", "name");
        auxDsMap.put("datasource_number", "number");
        auxDsMap.put("interface_type", "eafc_interface_type");
        auxDsMap.put("request_method", "eafc_request_type");
        auxDsMap.put("soap_protocol", "eafc_soap_type");
        auxDsMap.put("namespace", "eafc_ws_namespace");
        auxDsMap.put("method_name", "eafc_ws_method");
        auxDsMap.put("soap_action", "eafc_soap_action");
        auxDsMap.put("request_address", "eafc_request_url");
        auxDsMap.put("datasource_desc", "eafc_ds_desc");
        auxDsMap.put("ds_test_result", "eafc_test_result");
        AUX_DS_FIELD_MAPPING = Collections.unmodifiableMap(auxDsMap);

        Map<String, String> dsHeaderMap = new LinkedHashMap<String, String>(4);
        dsHeaderMap.put("head_parameter_name", "fpy_req_header_name");
        dsHeaderMap.put("head_parameter_value", "fpy_req_header_value");
        dsHeaderMap.put("head_parameter_desc", "fpy_req_header_desc");
        DS_HEADER_FIELD_MAPPING = Collections.unmodifiableMap(dsHeaderMap);

        Map<String, String> dsInMap = new LinkedHashMap<String, String>(8);
        dsInMap.put("request_field_name", "eafc_req_param_name");
        dsInMap.put("request_field_type", "eafc_req_param_type");
        dsInMap.put("request_field_desc", "eafc_req_param_desc");
        dsInMap.put("request_field_required", "eafc_req_param_need");
        dsInMap.put("request_datasource_field", "eafc_req_ds_param_name");
        dsInMap.put("request_default_value", "eafc_default_value");
        DS_IN_FIELD_MAPPING = Collections.unmodifiableMap(dsInMap);

        Map<String, String> dsOutMap = new LinkedHashMap<String, String>(8);
        dsOutMap.put("response_field_name", "eafc_res_param_name");
        dsOutMap.put("response_field_type", "eafc_res_param_type");
        dsOutMap.put("response_field_desc", "eafc_res_param_desc");
        dsOutMap.put("ccfield_required", "eafc_res_param_need");
        dsOutMap.put("response_datasource_field", "eafc_res_ds_param_name");
        DS_OUT_FIELD_MAPPING = Collections.unmodifiableMap(dsOutMap);

        // The form-side password field maps directly to eafc_fs_pwd, and file_server_usage_status
        // maps to enable.
        Map<String, String> auxFsMap = new LinkedHashMap<String, String>(12);
        auxFsMap.put("file_server_name", "name");
        auxFsMap.put("file_server_number", "number");
        auxFsMap.put("file_server_type", "eafc_fs_type");
        auxFsMap.put("file_server_mount_point", "eafc_nfs_path");
        auxFsMap.put("connection_cfg_ip", "eafc_fs_ip");
        auxFsMap.put("connection_cfg_port", "eafc_fs_port");
        auxFsMap.put("connection_cfg_login_user", "eafc_fs_user");
        auxFsMap.put("connection_cfg_password", "eafc_fs_pwd");
        auxFsMap.put("connection_cfg_bucket", "eafc_fs_bucket");
        auxFsMap.put("connection_cfg_work_dir", "eafc_work_dir");
        auxFsMap.put("fs_test_result", "eafc_test_result");
        auxFsMap.put("file_server_usage_status", "enable");
        AUX_FS_FIELD_MAPPING = Collections.unmodifiableMap(auxFsMap);

        Map<String, String> fsConnMap = new LinkedHashMap<String, String>(8);
        fsConnMap.put("connection_cfg_tenant", "eafc_tenantid");
        fsConnMap.put("connection_cfg_data_cente", "eafc_accountid");
        fsConnMap.put("connection_cfg_appid", "eafc_appid");
        fsConnMap.put("connection_cfg_app_passwo", "eafc_appsecret");
        fsConnMap.put("connection_cfg_user", "eafc_user");
        fsConnMap.put("connection_cfg_user_flag", "eafc_usertype");
        fsConnMap.put("connection_cfg_bos_addrss", "eafc_erpurl");
        FS_CONN_FIELD_MAPPING = Collections.unmodifiableMap(fsConnMap);

        // Also clears datasource_type, which has no entry in AUX_DS_FIELD_MAPPING.
        DS_CLEAR_FIELDS = new String[]{
                "datasource_name", "datasource_number", "datasource_type",
                "interface_type", "request_method", "soap_protocol",
                "namespace", "method_name", "soap_action",
                "request_address", "datasource_desc", "ds_test_result"
        };

        FS_CLEAR_FIELDS = new String[]{
                "file_server_name", "file_server_number", "file_server_type",
                "file_server_mount_point",
                "connection_cfg_ip", "connection_cfg_port", "connection_cfg_login_user",
                "connection_cfg_password", "connection_cfg_bucket", "connection_cfg_work_dir",
                "file_server_usage_status", "fs_test_result"
        };

        // Lists the same names in the same order as the keys of FS_CONN_FIELD_MAPPING, as
        // FS_CONN_ENTRY_COLS does.
        FS_CONN_CLEAR_FIELDS = new String[]{
                "connection_cfg_tenant", "connection_cfg_data_cente", "connection_cfg_appid",
                "connection_cfg_app_passwo", "connection_cfg_user", "connection_cfg_user_flag", "connection_cfg_bos_addrss"
        };

        DS_CLEAR_ENTRIES = new String[]{
                "treeentryentity", "request_treeentryentity", "response_treeentryentity2"
        };
        FS_CLEAR_ENTRIES = new String[]{"connection_entryentity"};

        // Each of these column lists matches the keys of DS_HEADER_FIELD_MAPPING,
        // DS_IN_FIELD_MAPPING and DS_OUT_FIELD_MAPPING in name and order.
        DS_HEADER_ENTRY_COLS = new String[]{"head_parameter_name", "head_parameter_value", "head_parameter_desc"};
        DS_REQUEST_ENTRY_COLS = new String[]{"request_field_name", "request_field_type", "request_field_desc", "request_field_required", "request_datasource_field", "request_default_value"};
        DS_RESPONSE_ENTRY_COLS = new String[]{"response_field_name", "response_field_type", "response_field_desc", "ccfield_required", "response_datasource_field"};
        FS_CONN_ENTRY_COLS = new String[]{"connection_cfg_tenant", "connection_cfg_data_cente", "connection_cfg_appid",
                "connection_cfg_app_passwo", "connection_cfg_user", "connection_cfg_user_flag", "connection_cfg_bos_addrss"};
    }

    /**
     * After a row delete, recomputes derived data for the tree it came from. The input tree gets
     * node paths and value sources; the output tree gets node paths only. Deletes in any other
     * entry are ignored.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // 字段类型变更清理子节点期间，跳过自动重算
        if (clearingChildRowsForTypeChange) {
            return;
        }
        EntryProp entryProp = e.getEntryProp();
        if (entryProp != null && "in_treeentryentity".equals(entryProp.getName())) {
            recalculateNodePaths();
            recalculateValueSources();
        } else if (entryProp != null && "out_treeentryentity".equals(entryProp.getName())) {
            recalculateOutNodePaths();
        }
    }

    /**
     * Builds sample JSON from the input tree. Only root rows (pid null or "0") start top-level
     * keys, and rows with a blank field name are skipped. A duplicate root name overwrites the
     * earlier one.
     */
    private void previewInputParamStructure() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("in_treeentryentity");
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("入参配置分录无数据。", "EditConnectorFormPlugin_83", "eafc-syset"));
            return;
        }

        // The ordered JSONObject keeps keys in row order in the preview.
        JSONObject json = new JSONObject(true);
        for (DynamicObject row : rows) {
            Object pid = row.get("pid");
            if (pid != null && !"0".equals(String.valueOf(pid))) {
                continue;
            }
            String fieldName = safeString(row.get("list_cfg_in_field"));
            if (fieldName.isEmpty()) {
                continue;
            }
            String fieldType = safeString(row.get("list_cfg_in_field_type"));
            Object rowId = row.get("id");
            json.put(fieldName, buildJsonValue(rows, rowId, fieldType, "list_cfg_in_field", "list_cfg_in_field_type"));
        }

        String jsonStr = JSON.toJSONString(json, SerializerFeature.PrettyFormat);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eafc_preview_config");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("previewJson", jsonStr);
        this.getView().showForm(param);
    }

    /**
     * Marks exactly one output row as main body: the first selected row, and only if its type is
     * array. Every other row is set to false, so at most one row stays marked.
     */
    private void markOutMainBody() {
        EntryGrid outGrid = this.getView().getControl("out_treeentryentity");
        int[] selectedRows = (outGrid == null) ? null : outGrid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择一行数据。", "EditConnectorFormPlugin_90", "eafc-syset"));
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("out_treeentryentity");
        // A selection index beyond the model rows ends silently, without a tip.
        if (rows == null || selectedRows[0] >= rows.size()) {
            return;
        }
        DynamicObject currentRow = rows.get(selectedRows[0]);
        String fieldType = safeString(currentRow.get("arc_cfg_out_field_type"));
        if (!"array".equals(fieldType)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有数组类型才可标记为主体数据。", "EditConnectorFormPlugin_91", "eafc-syset"));
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            boolean isCurrent = (i == selectedRows[0]);
            this.getModel().setValue("arc_cfg_out_main_body", isCurrent, i);
        }
        this.getView().updateView("out_treeentryentity");
    }


    /**
     * Same as the input preview, keyed by the output source field name and type.
     */
    private void previewOutputParamStructure() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("out_treeentryentity");
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("出参配置分录无数据。", "EditConnectorFormPlugin_87", "eafc-syset"));
            return;
        }

        JSONObject json = new JSONObject(true);
        for (DynamicObject row : rows) {
            Object pid = row.get("pid");
            if (pid != null && !"0".equals(String.valueOf(pid))) {
                continue;
            }
            String fieldName = safeString(row.get("arc_cfg_out_ds_field"));
            if (fieldName.isEmpty()) {
                continue;
            }
            String fieldType = safeString(row.get("arc_cfg_out_field_type"));
            Object rowId = row.get("id");
            json.put(fieldName, buildJsonValue(rows, rowId, fieldType, "arc_cfg_out_ds_field", "arc_cfg_out_field_type"));
        }

        String jsonStr = JSON.toJSONString(json, SerializerFeature.PrettyFormat);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eafc_preview_config");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("previewJson", jsonStr);
        this.getView().showForm(param);
    }

    /**
     * 出参预览 v2：
     * 1. 必须已标记主体数据行 (arc_cfg_out_main_body)，否则提示并返回；
     * 2. 构建样例数据 {"total": 2, "data": {主体数据 arc_cfg_out_ds_field: [两条样例记录]}}；
     * 3. 每条样例记录的值按字段类型生成（number 数字、string 字符串、boolean 布尔等）；
     * 4. 经 TreeMappingTransformer 按出参树映射转换后预览。
     */
    private void previewOutputParamStructure2() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("out_treeentryentity");
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("出参配置分录无数据。", "EditConnectorFormPlugin_87", "eafc-syset"));
            return;
        }

        // 构建 parentId -> children 映射
        Map<Long, List<DynamicObject>> childrenMap = new LinkedHashMap<>();
        DynamicObject mainBodyRow = null;
        for (DynamicObject row : rows) {
            Long parentId = row.getLong("pid");
            if (parentId != null && parentId != 0L) {
                childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(row);
            }
            // If several rows are marked, the last one in row order is used.
            if (isMainBodyRow(row)) {
                mainBodyRow = row;
            }
        }

        if (mainBodyRow == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先标记主体数据行。", "EditConnectorFormPlugin_88", "eafc-syset"));
            return;
        }

        // 构建最终的 info JSON：{"total": 2, "data": {"主体数据名称": [record1, record2]}}
        JSONObject infoJson = new JSONObject();

        // total
        infoJson.put("total", 2);

        JSONObject dataObj = new JSONObject();
        String mainBodyDsName = mainBodyRow.getString("arc_cfg_out_ds_field");

        // Record indices 1 and 2 make the two samples differ. In record 1 each array with children
        // gets 2 items; in record 2 it gets 1. The fixed total of 2 matches this record count.
        JSONArray records = new JSONArray();
        records.add(buildSampleRecord(childrenMap, mainBodyRow, 1));
        records.add(buildSampleRecord(childrenMap, mainBodyRow, 2));
        dataObj.put(mainBodyDsName, records);
        infoJson.put("data", dataObj);

        // Tells the transformer which row fields hold the source name, result name, type and
        // parent link.
        JSONObject interfaceJson = new JSONObject();
        interfaceJson.put("hasMainBody", true);
        interfaceJson.put("entryEntities", rows);
        interfaceJson.put("dsNameField", "arc_cfg_out_ds_field");
        interfaceJson.put("resNameField", "arc_cfg_out_field");
        interfaceJson.put("typeField", "arc_cfg_out_field_type");
        interfaceJson.put("parentField", "pid");

        JSONObject result =TreeMappingTransformer.transformByTreeMapping(infoJson, interfaceJson);

        // 预览
        String jsonStr = JSON.toJSONString(result, SerializerFeature.PrettyFormat);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eafc_preview_config");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("previewJson", jsonStr);
        this.getView().showForm(param);
    }

    /**
     * 判断行是否为主体数据节点
     */
    private boolean isMainBodyRow(DynamicObject row) {
        if (row == null) {
            return false;
        }
        Object value = row.get("arc_cfg_out_main_body");
        if (value == null) {
            return false;
        }
        // 兼容 Boolean / String / Integer 等类型
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String str = value.toString();
        return "1".equals(str) || "true".equalsIgnoreCase(str);
    }

    /**
     * 根据主体数据行构建一条样例记录
     */
    private JSONObject buildSampleRecord(Map<Long, List<DynamicObject>> childrenMap,
                                          DynamicObject parentRow, int index) {
        Long parentId = parentRow.getLong("id");
        if (parentId == null || parentId == 0L) {
            parentId = (long) System.identityHashCode(parentRow);
        }
        List<DynamicObject> children = childrenMap.getOrDefault(parentId, Collections.emptyList());

        JSONObject record = new JSONObject();
        for (DynamicObject child : children) {
            String dsName = child.getString("arc_cfg_out_ds_field");
            String fieldType = child.getString("arc_cfg_out_field_type");
            String resName = child.getString("arc_cfg_out_field");

            // A child with a blank source name is skipped together with its whole subtree.
            if (StringUtil.isBlank(dsName)) {
                continue;
            }

            Long childId = child.getLong("id");
            if (childId == null || childId == 0L) {
                childId = (long) System.identityHashCode(child);
            }
            List<DynamicObject> grandChildren = childrenMap.getOrDefault(childId, Collections.<DynamicObject>emptyList());

            // An array without child rows falls through to a plain sample value. An object is
            // flattened only when its result name is blank; with a result name it also gets a
            // plain value.
            if ("array".equals(fieldType) && !grandChildren.isEmpty()) {
                // 数组类型：生成 JSONArray，第一条记录中包含 2 项，其余包含 1 项
                JSONArray arr = new JSONArray();
                arr.add(buildSampleArrayItem(grandChildren, childrenMap, index, 1));
                if (index == 1) {
                    arr.add(buildSampleArrayItem(grandChildren, childrenMap, index, 2));
                }
                record.put(dsName, arr);
            } else if ("object".equals(fieldType) && StringUtil.isBlank(resName)){
                // 对象类型：将子字段平铺（移除对象层级）
                JSONObject nested = buildSampleRecord(childrenMap, child, index);
                // Flattened keys overwrite any same-named key already in this record.
                for (Map.Entry<String, Object> entry : nested.entrySet()) {
                    record.put(entry.getKey(), entry.getValue());
                }
            } else {
                // 普通字段
                Object val = buildSampleValue(child, index);
                record.put(dsName, val);
            }
        }
        return record;
    }

    /**
     * 构建数组字段中的单条记录
     */
    private JSONObject buildSampleArrayItem(List<DynamicObject> grandChildren,
                                             Map<Long, List<DynamicObject>> childrenMap,
                                             int recordIndex, int itemIndex) {
        // Values inside array items use recordIndex * 10 + itemIndex. For record 2, item 1, that
        // is 21, giving number 2100, boolean false, text "<dsName>_21". Nested arrays always get
        // one item with the same indices. Object children with their own children are always
        // flattened here, whatever their result name.
        JSONObject item = new JSONObject();
        for (DynamicObject gc : grandChildren) {
            String dsName = gc.getString("arc_cfg_out_ds_field");
            String fieldType = gc.getString("arc_cfg_out_field_type");

            if (StringUtil.isBlank(dsName)) {
                continue;
            }

            Long gcId = gc.getLong("id");
            if (gcId == null || gcId == 0L) {
                gcId = (long) System.identityHashCode(gc);
            }
            List<DynamicObject> greatGrandChildren = childrenMap.getOrDefault(gcId, Collections.<DynamicObject>emptyList());

            if (("array".equals(fieldType) || "object".equals(fieldType)) && !greatGrandChildren.isEmpty()) {
                if ("array".equals(fieldType)) {
                    JSONArray arr = new JSONArray();
                    arr.add(buildSampleArrayItem(greatGrandChildren, childrenMap, recordIndex, itemIndex));
                    item.put(dsName, arr);
                } else {
                    JSONObject nested = buildSampleRecord(childrenMap, gc, recordIndex);
                    for (Map.Entry<String, Object> entry : nested.entrySet()) {
                        item.put(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                item.put(dsName, buildSampleValue(gc, recordIndex * 10 + itemIndex));
            }
        }
        return item;
    }

    /**
     * 根据字段类型生成样例值
     */
    private Object buildSampleValue(DynamicObject row, int index) {
        String dsName = row.getString("arc_cfg_out_ds_field");
        String fieldType = row.getString("arc_cfg_out_field_type");
        String rule = row.getString("arc_cfg_out_conver_rule");
        String para = row.getString("arc_cfg_out_conver_para");

        // 如果存在转换规则及参数，尝试使用映射中的第一个 key 作为样例值
        if (StringUtil.isNotBlank(rule) && StringUtil.isNotBlank(para)) {
            // Any exception while parsing or reading the parameter, and an empty mapping, fall
            // back to the type-based value below.
            try {
                JSONObject mapping = JSONObject.parseObject(para);
                if (!mapping.isEmpty()) {
                    return mapping.keySet().iterator().next();
                }
            } catch (Exception e) {
                // 解析失败，退回默认逻辑
            }
        }

        if ("number".equals(fieldType) || "int".equals(fieldType) || "2".equals(fieldType)) {
            return index * 100;
        }
        if ("boolean".equals(fieldType)) {
            return (index % 2 == 0);
        }
        return dsName + "_" + index;
    }

    /**
     * 递归构建 JSON 预览值（key 取 fieldNameKey 对应的字段）
     */
    private Object buildJsonValue(DynamicObjectCollection rows, Object parentId, String fieldType,
                                   String fieldNameKey, String fieldTypeKey) {
        // Fixed samples: text, true, or 100. An unknown or blank type gives null.
        if ("string".equals(fieldType) || "1".equals(fieldType)) {
            return "示例文本";
        } else if ("boolean".equals(fieldType)) {
            return true;
        } else if ("number".equals(fieldType) || "int".equals(fieldType) || "2".equals(fieldType)) {
            return 100;
        } else if ("object".equals(fieldType)) {
            JSONObject obj = new JSONObject(true);
            for (DynamicObject child : rows) {
                // Parent and child ids are compared as text, so a Long id still matches a pid held
                // as another type. Duplicate child names overwrite the earlier entry.
                if (parentId != null && String.valueOf(parentId).equals(String.valueOf(child.get("pid")))) {
                    String childField = safeString(child.get(fieldNameKey));
                    if (childField.isEmpty()) {
                        continue;
                    }
                    String childType = safeString(child.get(fieldTypeKey));
                    Object childId = child.get("id");
                    obj.put(childField, buildJsonValue(rows, childId, childType, fieldNameKey, fieldTypeKey));
                }
            }
            return obj;
        } else if ("array".equals(fieldType)) {
            JSONArray arr = new JSONArray();
            for (DynamicObject child : rows) {
                // Array elements are taken from all child rows, unnamed ones included, and child
                // names are dropped.
                if (parentId != null && String.valueOf(parentId).equals(String.valueOf(child.get("pid")))) {
                    String childType = safeString(child.get(fieldTypeKey));
                    Object childId = child.get("id");
                    arr.add(buildJsonValue(rows, childId, childType, fieldNameKey, fieldTypeKey));
                }
            }
            return arr;
        }
        return null;
    }

    /**
     * Only the first change in the change set is handled. A blank new value returns before the
     * duplicate check and before recalculation.
     */
    private void handleInFieldNameChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String newValue = (changeData.getNewValue() != null) ? changeData.getNewValue().toString().trim() : "";
        if (newValue.isEmpty()) {
            return;
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity("in_treeentryentity");
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }

        DynamicObject currentRow = rows.get(rowIndex);
        Object currentPid = currentRow.get("pid");

        // 检查同一父级下是否已存在相同的字段名
        for (int i = 0; i < rows.size(); i++) {
            if (i == rowIndex) continue;
            DynamicObject other = rows.get(i);
            Object otherPid = other.get("pid");
            // Siblings are rows whose pid is equal by equals, or both null; a null pid and a pid
            // of 0 count as different levels.
            boolean sameLevel = (currentPid == null && otherPid == null)
                    || (currentPid != null && currentPid.equals(otherPid));
            if (!sameLevel) continue;

            String otherName = safeString(other.get("list_cfg_in_field"));
            if (newValue.equals(otherName)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("同级已存在相同字段名，请重新填写。", "EditConnectorFormPlugin_84", "eafc-syset"));
                // Clearing the name raises another change with an empty value; if that comes back
                // here, it stops at the blank check, so no loop arises.
                this.getModel().setValue("list_cfg_in_field", "", rowIndex);
                return;
            }
        }
        // 字段名变化后重算索引和值来源
        recalculateNodePaths();
        recalculateValueSources();
    }

    /**
     * Acts only when the type changes to or from array or object. Scalar-to-scalar changes return
     * early. The steps must run in this order: delete all descendants with recalculation
     * suppressed, find the row again by id, add one starter child, refresh and expand the grid,
     * then recalculate paths and value sources once.
     */
    private void handleInFieldTypeChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String newType = (changeData.getNewValue() != null) ? changeData.getNewValue().toString() : "";
        String oldType = (changeData.getOldValue() != null) ? changeData.getOldValue().toString() : "";

        if (newType.equals(oldType)) {
            return;
        }

        boolean wasArrayOrObject = "array".equals(oldType) || "object".equals(oldType);
        boolean isArrayOrObject = "array".equals(newType) || "object".equals(newType);
        if (!wasArrayOrObject && !isArrayOrObject) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("in_treeentryentity");
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }

        DynamicObject currentRow = rows.get(rowIndex);
        Object parentId = currentRow.get("id");
        // Children link to their parent through pid equal to the parent's id, so a row without an
        // id (null or 0) cannot own children; nothing is cleared or added for it.
        if (parentId == null || Long.valueOf(0L).equals(parentId)) {
            return;
        }

        // 清理所有子孙节点（期间暂停 afterDeleteRow 中的自动重算）
        clearingChildRowsForTypeChange = true;
        try {
            clearChildRowsOfInEntry(rows, parentId);
        } finally {
            clearingChildRowsForTypeChange = false;
        }

        // 重新查找当前行（deleteEntryRow 后索引可能已变化，需通过 id 重新定位）
        DynamicObject currentRowRef = findInEntryRowById(rows, parentId);
        if (currentRowRef == null) {
            return;
        }

        if ("array".equals(newType)) {
            int newIdx = model.createNewEntryRow("in_treeentryentity");
            DynamicObject newRow = rows.get(newIdx);
            newRow.set("pid", parentId);
            newRow.set("list_cfg_in_field", "items");
            newRow.set("list_cfg_in_field_type", "string");
        } else if ("object".equals(newType)) {
            int newIdx = model.createNewEntryRow("in_treeentryentity");
            DynamicObject newRow = rows.get(newIdx);
            newRow.set("pid", parentId);
        }

        // 刷新视图、保持展开
        this.getView().updateView("in_treeentryentity");
        TreeEntryGrid treeGrid = this.getView().getControl("in_treeentryentity");
        if (treeGrid != null) {
            treeGrid.setCollapse(false);
        }

        // 结构变更后重算索引和值来源
        recalculateNodePaths();
        recalculateValueSources();
    }

    /**
     * 按 id 在 rows 中查找行
     */
    private DynamicObject findInEntryRowById(DynamicObjectCollection rows, Object id) {
        for (DynamicObject row : rows) {
            Object rowId = row.get("id");
            if (id.equals(rowId)) {
                return row;
            }
        }
        return null;
    }

    /**
     * 删除入参分录中 parentId 的所有子孙行（删除前先将其 pid 置为 0）
     */
    private void clearChildRowsOfInEntry(DynamicObjectCollection rows, Object parentId) {
        List<Integer> allDescendantIndices = new ArrayList<>();
        collectDescendantIndices(rows, parentId, allDescendantIndices);
        if (allDescendantIndices.isEmpty()) {
            return;
        }
        // 从大到小删除，避免索引位移
        allDescendantIndices.sort(Comparator.reverseOrder());
        for (int idx : allDescendantIndices) {
            rows.get(idx).set("pid", 0L);
            this.getModel().deleteEntryRow("in_treeentryentity", idx);
        }
    }

    /**
     * Same flow as the input handler, on the output tree. Afterwards only output node paths are
     * recalculated; there are no value sources here.
     */
    private void handleOutFieldTypeChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String newType = (changeData.getNewValue() != null) ? changeData.getNewValue().toString() : "";
        String oldType = (changeData.getOldValue() != null) ? changeData.getOldValue().toString() : "";

        if (newType.equals(oldType)) {
            return;
        }

        boolean wasArrayOrObject = "array".equals(oldType) || "object".equals(oldType);
        boolean isArrayOrObject = "array".equals(newType) || "object".equals(newType);
        if (!wasArrayOrObject && !isArrayOrObject) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("out_treeentryentity");
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }

        DynamicObject currentRow = rows.get(rowIndex);
        Object parentId = currentRow.get("id");
        if (parentId == null || Long.valueOf(0L).equals(parentId)) {
            return;
        }

        // 清理所有子孙节点（期间暂停 afterDeleteRow 中的自动重算）
        clearingChildRowsForTypeChange = true;
        try {
            clearChildRowsOfOutEntry(rows, parentId);
        } finally {
            clearingChildRowsForTypeChange = false;
        }

        // 重新查找当前行
        DynamicObject currentRowRef = findOutEntryRowById(rows, parentId);
        if (currentRowRef == null) {
            return;
        }

        if ("array".equals(newType)) {
            int newIdx = model.createNewEntryRow("out_treeentryentity");
            DynamicObject newRow = rows.get(newIdx);
            newRow.set("pid", parentId);
            newRow.set("arc_cfg_out_ds_field", "items");
            newRow.set("arc_cfg_out_field_type", "string");
        } else if ("object".equals(newType)) {
            int newIdx = model.createNewEntryRow("out_treeentryentity");
            DynamicObject newRow = rows.get(newIdx);
            newRow.set("pid", parentId);
        }

        // 刷新视图、保持展开
        this.getView().updateView("out_treeentryentity");
        TreeEntryGrid treeGrid = this.getView().getControl("out_treeentryentity");
        if (treeGrid != null) {
            treeGrid.setCollapse(false);
        }

        // 结构变更后重算索引
        recalculateOutNodePaths();
    }

    /**
     * Same lookup as findInEntryRowById, on the output rows; the id must be non-null.
     */
    private DynamicObject findOutEntryRowById(DynamicObjectCollection rows, Object id) {
        for (DynamicObject row : rows) {
            Object rowId = row.get("id");
            if (id.equals(rowId)) {
                return row;
            }
        }
        return null;
    }

    /**
     * 清理接出树指定节点的所有子孙记录（递归）
     */
    private void clearChildRowsOfOutEntry(DynamicObjectCollection rows, Object parentId) {
        List<Integer> allDescendantIndices = new ArrayList<>();
        // The tree is assumed to have no pid cycle; a cycle would make the recursion never end.
        // parentId must not be null.
        collectDescendantIndices(rows, parentId, allDescendantIndices);

        if (allDescendantIndices.isEmpty()) {
            return;
        }

        // Delete from the highest index down, so removing one row never shifts the index of a row
        // still waiting to be deleted.
        allDescendantIndices.sort(Comparator.reverseOrder());
        for (int idx : allDescendantIndices) {
            rows.get(idx).set("pid", 0L);
            getModel().deleteEntryRow("out_treeentryentity", idx);
        }
    }

    /**
     * 递归收集接出树指定节点的所有子孙记录索引
     */
    private void collectDescendantIndices(DynamicObjectCollection rows, Object parentId, List<Integer> result) {
        for (int i = 0; i < rows.size(); i++) {
            Object pid = rows.get(i).get("pid");
            // Rows match only when the stored pid equals parentId by type and value, so a Long id
            // never matches a String pid.
            if (parentId.equals(pid)) {
                result.add(i);
                Object childId = rows.get(i).get("id");
                if (childId != null) {
                    // Descendants are collected depth first, so a parent's index is added before
                    // its children's.
                    collectDescendantIndices(rows, childId, result);
                }
            }
        }
    }

    /**
     * 重新计算参数接入树所有节点的 node_path 字段
     *
     * <p>树形字段从 list_cfg_in_field（参数接入字段名）构建路径。</p>
     */
    private void recalculateNodePaths() {
        DynamicObjectCollection rows = getModel().getEntryEntity("in_treeentryentity");
        if (rows == null || rows.isEmpty()) {
            return;
        }

        for (DynamicObject row : rows) {
            String path = buildNodePath(rows, row);
            row.set("node_path", path);
        }
        getView().updateView("in_treeentryentity");
    }

    /**
     * 重新计算接入参数值来源
     */
    private void recalculateValueSources() {
        DynamicObjectCollection rows = getModel().getEntryEntity("in_treeentryentity");
        if (rows == null || rows.isEmpty()) {
            return;
        }

        String systemVar = ResManager.loadKDString("系统变量", "EditConnectorFormPlugin_85", "eafc-syset", new Object[0]);
        String fixedVal = ResManager.loadKDString("固定值", "EditConnectorFormPlugin_86", "eafc-syset", new Object[0]);

        for (DynamicObject row : rows) {
            String fieldType = safeString(row.get("list_cfg_in_field_type"));
            String defaultValue = safeString(row.get("list_default_value"));
            String fieldName = safeString(row.get("list_cfg_in_field"));

            String valueSource;
            // Order matters: array and object rows always get "-", even if their default value
            // holds a template variable, and a template default wins before the field-name lookup.
            if ("array".equals(fieldType) || "object".equals(fieldType)) {
                valueSource = "-";
            } else if (!defaultValue.isEmpty() && TEMPLATE_VAR_PATTERN.matcher(defaultValue).find()) {
                valueSource = systemVar;
            } else if (!fieldName.isEmpty() && SYSTEM_VARIABLE_FIELDS.contains(fieldName)) {
                valueSource = systemVar;
            } else {
                valueSource = fixedVal;
            }

            row.set("value_source", valueSource);
        }
        getView().updateView("in_treeentryentity");
    }

    /**
     * 构建参数接入节点的完整路径
     *
     * @param rows 参数接入树分录集合
     * @param row  当前节点
     * @return 完整路径，如 "data.basicInfo.deptNo"
     */
    private String buildNodePath(DynamicObjectCollection rows, DynamicObject row) {
        String fieldName = safeString(row.get("list_cfg_in_field"));
        Object pid = row.get("pid");

        // A null pid or a pid whose text is "0" marks a root. Comparing text lets a Long 0 and a
        // String "0" both count.
        if (pid == null || "0".equals(String.valueOf(pid))) {
            return fieldName;
        }

        // 查找父节点
        for (DynamicObject parent : rows) {
            Object parentId = parent.get("id");
            // Ids are compared as text, so a Long id and a String pid with the same digits still
            // link parent and child.
            if (parentId != null && String.valueOf(parentId).equals(String.valueOf(pid))) {
                String parentPath = buildNodePath(rows, parent);
                // With names data, basicInfo and deptNo from root down, the leaf gets
                // "data.basicInfo.deptNo". An empty parent path gives just the field name, with no
                // leading dot.
                return parentPath.isEmpty() ? fieldName : parentPath + "." + fieldName;
            }
        }

        // 父节点未找到，返回当前字段名
        return fieldName;
    }

    /**
     * 重新计算接出树所有节点的节点路径（arc_cfg_out_node_path）
     *
     * <p>从 arc_cfg_out_ds_field（接出字段名）构建完整路径。</p>
     */
    private void recalculateOutNodePaths() {
        DynamicObjectCollection rows = getModel().getEntryEntity("out_treeentryentity");
        if (rows == null || rows.isEmpty()) {
            return;
        }

        for (DynamicObject row : rows) {
            String path = buildOutNodePath(rows, row);
            row.set("arc_cfg_out_node_path", path);
        }
        getView().updateView("out_treeentryentity");
    }

    /**
     * 构建接出树节点的完整路径
     */
    private String buildOutNodePath(DynamicObjectCollection rows, DynamicObject row) {
        String fieldName = safeString(row.get("arc_cfg_out_ds_field"));
        Object pid = row.get("pid");

        if (pid == null || "0".equals(String.valueOf(pid))) {
            return fieldName;
        }

        for (DynamicObject parent : rows) {
            Object parentId = parent.get("id");
            if (parentId != null && String.valueOf(parentId).equals(String.valueOf(pid))) {
                String parentPath = buildOutNodePath(rows, parent);
                return parentPath.isEmpty() ? fieldName : parentPath + "." + fieldName;
            }
        }

        return fieldName;
    }

    /**
     * 接出树字段名变更：校验同级重复，并触发节点路径重算
     */
    private void handleOutFieldNameChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String newValue = changeData.getNewValue() != null ? changeData.getNewValue().toString().trim() : "";
        // An empty name is skipped, so setting the field to "" below is not checked again.
        if (newValue.isEmpty()) {
            return;
        }

        DynamicObjectCollection rows = getModel().getEntryEntity("out_treeentryentity");
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }

        // 查找当前行的父节点
        DynamicObject currentRow = rows.get(rowIndex);
        Object currentPid = currentRow.get("pid");

        // 校验同级有无重复字段名
        for (int i = 0; i < rows.size(); i++) {
            if (i == rowIndex) {
                continue;
            }
            DynamicObject other = rows.get(i);
            Object otherPid = other.get("pid");
            // 同级判断：父节点相同
            boolean sameLevel = (currentPid == null && otherPid == null)
                    || (currentPid != null && currentPid.equals(otherPid));
            if (sameLevel) {
                String otherName = safeString(other.get("arc_cfg_out_ds_field"));
                // Names are matched case-sensitively; only the new value is trimmed.
                if (newValue.equals(otherName)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("同级已存在相同字段名，请重新填写。", "EditConnectorFormPlugin_84", "eafc-syset", new Object[0]));
                    getModel().setValue("arc_cfg_out_ds_field", "", rowIndex);
                    return;
                }
            }
        }

        // 重算路径
        recalculateOutNodePaths();
    }

}

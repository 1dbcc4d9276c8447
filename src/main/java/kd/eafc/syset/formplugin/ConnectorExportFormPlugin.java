/*
 * Exports one connector record and the related records selected on a popup form as a downloadable
 * JSON or YAML file. The connector id comes from the form's custom parameter, and the
 * export-content checkbox group decides which sections are built. Each section loads records by
 * filters on the group field, then objToMap turns each record into an ordered map. Field
 * whitelists decide which fields are kept, and the same whitelists drive nested entry rows. The
 * combined map is serialized, stored in the temp file cache with a short expiry, and handed to the
 * browser as a download link before the form closes.
 */
package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItemUpdateDto;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * @Description 连接器数据导出插件
 */
public class ConnectorExportFormPlugin extends AbstractFormPlugin {

    /**
     * Shared logger used only when serialization or temp-file storage fails in doExport, with the
     * connector id included in the message.
     */
    private static final Log log = LogFactory.getLog(ConnectorExportFormPlugin.class);

    // ---------------- field keys ----------------
    private static final String FIELD_FORMAT = "radiogroupfield";
    /**
     * Multi-select control whose checked values ("1" to "4") pick the exported sections;
     * afterBindData also uses this key to reach the control and disable one option.
     */
    private static final String FIELD_EXPORT_CONTENT = "checkboxgroupfield";

    /**
     * Key of the custom parameter that the opening caller must set to the connector primary key;
     * without it doExport stops with an error notification.
     */
    private static final String CUSTOM_PARAM_ID = "id";
    /**
     * Key shared by the confirm button's click listener and the form operation, so either route
     * reaches doExport.
     */
    private static final String OP_CONFIRM = "btnok";

    // ---------------- 勾选项值 ----------------
    private static final String FORMAT_JSON = "json";
    private static final String FORMAT_YAML = "yaml";

    /**
     * Section codes matched against the strings returned by toStringSet, so they must equal the
     * option values exactly as text.
     */
    private static final String VAL_CONNECTOR_INFO = "1";
    private static final String VAL_AUTH_INFO = "2";
    private static final String VAL_ARCHIVE_CONFIG = "3";
    private static final String VAL_AUX_INTERFACE = "4";

    /**
     * Entity of the connector main record, loaded by the primary key taken from the custom
     * parameter.
     */
    private static final String TARGET_ENTITY = "eafc_im_system";

    // ---------------- 实体/业务常量 ----------------
    private static final String DS_ENTITY = "eafc_im_ds";
    private static final String CONTENT_ENTITY = "eafc_im_content";
    private static final String FS_ENTITY = "eafc_im_fs";

    // 接口类型：认证接口(1788458386451334144) 列表数据接口(1788469325456214016)
    // 辅助接口：接口类型编码 3/4/5
    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;
    private static final Long DS_TYPE_LIST_ID = 1788469325456214016L;
    /**
     * Matched against the number of the referenced interface type ("eafc_im_dstype.number") with
     * an "in" filter, not against type ids like the two constants above.
     */
    private static final String[] AUX_DS_TYPE_NUMBERS = {"3", "4", "5"};

    private static final String FIELD_GROUP = "group";
    private static final String FIELD_NUMBER = "number";
    /**
     * Lifetime in seconds handed to saveAsFullUrl for the generated file; the download link must
     * be used within this window.
     */
    private static final int TEMP_FILE_EXPIRE_SECONDS = 300;

    // ---------------- 明细结构字段（必须导出，不受字段白名单限制） ----------------
    private static final Set<String> ENTRY_STRUCT_FIELDS = new HashSet<>(Arrays.asList(
            "id", "seq", "pid", "req_parententryid", "resp_parententryid", "parententryid"
    ));

    // ---------------- 空明细子字段（无明细实体用） ----------------
    private static final Map<String, Set<String>> NO_ENTRIES = Collections.emptyMap();

    // ================= 字段白名单（显式列出） =================
    private static Set<String> fields(String... fs) {
        // Builds a mutable HashSet from the given names; duplicate names collapse into one entry
        // and lookup order does not matter.
        return new HashSet<>(Arrays.asList(fs));
    }

    // ---------------- 连接器主表 ----------------
    private static final Set<String> MAIN_FIELDS = fields(
            "number", "name", "eafc_desc", "eafc_ip", "eafc_port",
            "eafc_http_protocol", "authentication_method"
    );

    // ---------------- 数据接口（eafc_im_ds）字段，listDataSource/authDataSource/auxDataSources 共用 ----------------
    private static final Set<String> DS_FIELDS = fields(
            "number", "name", "eafc_im_dstype", "eafc_interface_type",
            "eafc_request_type", "eafc_request_url", "eafc_soap_type",
            "eafc_ws_namespace", "eafc_ws_method", "eafc_soap_action",
            "eafc_ds_desc", "eafc_need_auth", "eafc_test_result",
            "protocol_type_radio_group", "auth_method_radio_group",
            "grant_type", "cus_token_interface", "cus_token_request_method",
            "cus_token_second_auth", "token_second_interface", "startup_signature",
            "signature_algorithm", "signature_key", "signature_result"
    );

    // 数据接口明细实体白名单（明细实体 -> 明细子字段）
    private static final Map<String, Set<String>> DS_ENTRY_FIELDS = new HashMap<>();
    static {
        // 请求参数
        DS_ENTRY_FIELDS.put("eafc_entryentity_in", fields(
                "eafc_req_param_name", "eafc_req_param_type", "eafc_req_param_desc",
                "eafc_req_param_need", "eafc_req_ds_param_name", "eafc_default_value"));
        // 二次认证参数
        DS_ENTRY_FIELDS.put("second_treeentryentity", fields(
                "second_parameter_name", "second_field_type", "second_field_desc",
                "second_required", "second_datasource_field", "second_default_value"));
        // 签名变量
        DS_ENTRY_FIELDS.put("signature_entryentity", fields(
                "signature_variable_name", "signature_explanation", "signature_enable"));
        // 返回参数
        DS_ENTRY_FIELDS.put("eafc_entryentity_out", fields(
                "eafc_res_param_name", "eafc_res_param_type", "eafc_res_param_desc",
                "eafc_res_param_need", "eafc_res_ds_param_name"));
        // 返回参数（明细2）
        DS_ENTRY_FIELDS.put("resp_treeentryentity2", fields(
                "resp_field2", "resp_field_type2", "resp_field_desc2", "resp_required2"));
        // 规则提取
        DS_ENTRY_FIELDS.put("rule_extracte_entryentity", fields(
                "rule_extracted_field", "rule_extracted_transform", "rule_extracted_variable"));
        // 规则提取（明细2）
        DS_ENTRY_FIELDS.put("rule_extracte_entryentit2", fields(
                "rule_extracted_field2", "rule_extracted_transform2", "rule_extracted_variable2"));
        // 请求头
        DS_ENTRY_FIELDS.put("fpy_entryentity_header", fields(
                "fpy_req_header_name", "fpy_req_header_value", "fpy_req_header_desc"));
    }

    // ---------------- 归档配置（eafc_im_content）字段 ----------------
    private static final Set<String> CONTENT_FIELDS = fields(
            "number", "name", "eafc_business_type", "eafc_desc",
            "fpy_push_status", "eafc_file_archivetype", "eafc_printtpl_new",
            "eafc_fs", "eafc_append_archivetype", "eafc_append_fs", "fpy_encryption"
    );
    /**
     * Entry whitelist for archive-configuration records: only the named entry is exported, and
     * only these sub-fields plus the structural fields of each row.
     */
    private static final Map<String, Set<String>> CONTENT_ENTRY_FIELDS = new HashMap<>();
    static {
        CONTENT_ENTRY_FIELDS.put("eafc_entryentity", fields(
                "eafc_res_param_name", "eafc_res_param_type", "eafc_res_param_desc",
                "eafc_res_param_need", "eafc_res_ds_param_name"));
    }

    // ---------------- 文件服务配置（eafc_im_fs）字段；文件服务密码、应用密钥不导出 ----------------
    private static final Set<String> FS_FIELDS = fields(
            "number", "name", "eafc_fs_type", "eafc_nfs_path",
            "eafc_fs_ip", "eafc_fs_port", "eafc_fs_user", "eafc_fs_bucket", "eafc_work_dir", "eafc_test_result"
    );
    /**
     * Entry whitelist for file-service records; entries not listed here are dropped even if the
     * record has them.
     */
    private static final Map<String, Set<String>> FS_ENTRY_FIELDS = new HashMap<>();
    static {
        FS_ENTRY_FIELDS.put("eafc_entryentity", fields(
                "eafc_tenantid", "eafc_accountid", "eafc_appid",
                "eafc_user", "eafc_usertype", "eafc_erpurl"));
    }

    /**
     * Runs after the model is bound to the view. It greys out the option with code "1" so the user
     * cannot change it. doExport still reads whatever value the model holds for that option.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 表单渲染后禁用 checkboxgroupfield 中 value=1 的选项
        ComboEdit comboEdit = this.getView().getControl(FIELD_EXPORT_CONTENT);
        if (comboEdit != null) {
            ComboItemUpdateDto dto = new ComboItemUpdateDto(VAL_CONNECTOR_INFO);
            dto.setDisable(true);
            comboEdit.updateComboItems(Collections.singletonList(dto));
        }
    }

    /**
     * Registers the confirm button so that click receives its events; without this, the click
     * route to doExport never fires.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(OP_CONFIRM);
    }

    /**
     * Starts the export only for the confirm control; clicks on any other registered control fall
     * through to the base behaviour.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control && OP_CONFIRM.equals(((Control) source).getKey())) {
            doExport();
        }
    }

    /**
     * Intercepts the confirm form operation so the platform's default handling of that operation
     * does not run, and performs the export instead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (!OP_CONFIRM.equals(operateKey)) {
            return;
        }
        // Cancelling stops the standard operation pipeline; the export result is delivered by
        // doExport through download and close.
        args.setCancel(true);
        doExport();
    }

    /**
     * Checks run in order: connector id present, at least one section checked, and record found.
     * Each failure shows a notification and returns before any query. Sections are added to an
     * insertion-ordered map, so the file lists them as main, listDataSource, authDataSource,
     * contents, auxDataSources, fileServers, but only those checked. After serialization, a
     * failure either in building the bytes or in storing them shows its own message and leaves the
     * form open.
     */
    private void doExport() {
        Object mainId = this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_ID);
        if (mainId == null) {
            this.getView().showErrorNotification("未找到连接器标识，请重新打开导出页面。");
            return;
        }

        // Normalises the checkbox value into a set of codes; for example the text "1,3" becomes
        // {"1","3"}, which exports main, list data source and contents.
        Set<String> checked = toStringSet(this.getModel().getValue(FIELD_EXPORT_CONTENT));
        if (checked.isEmpty()) {
            this.getView().showTipNotification("请至少选择一个导出配置项。");
            return;
        }

        Object formatValue = this.getModel().getValue(FIELD_FORMAT);
        // Any value other than exactly "yaml" after trimming, including a missing value, leads to
        // JSON, because serialize and the file extension test only for "yaml".
        String format = (formatValue == null) ? FORMAT_JSON : formatValue.toString().trim();

        // Full load of the connector is needed both for the main section and for its number, which
        // names the file.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(mainId, TARGET_ENTITY);
        if (main == null) {
            this.getView().showErrorNotification("连接器记录不存在或已删除。");
            return;
        }

        // 主结果：仅含本次选中的导出项
        Map<String, Object> result = new LinkedHashMap<>();

        // 基本信息：主表 + 列表数据接口
        if (checked.contains(VAL_CONNECTOR_INFO)) {
            // Top-level maps are built with isEntryRow false, so id and the other structural
            // fields appear only if a whitelist names them.
            result.put("main", objToMap(main, MAIN_FIELDS, NO_ENTRIES, false));
            Map<String, Object> listDs = loadSingleAsMap(DS_ENTITY,
                    new QFilter[]{
                            new QFilter(FIELD_GROUP, "=", mainId),
                            new QFilter("eafc_im_dstype", "=", DS_TYPE_LIST_ID)
                    }, DS_FIELDS, DS_ENTRY_FIELDS);
            // A missing list data source just leaves the key out of the result instead of writing
            // a null entry.
            if (listDs != null) {
                result.put("listDataSource", listDs);
            }
        }

        // 认证接口：认证数据接口
        if (checked.contains(VAL_AUTH_INFO)) {
            Map<String, Object> authDs = loadSingleAsMap(DS_ENTITY,
                    new QFilter[]{
                            new QFilter(FIELD_GROUP, "=", mainId),
                            new QFilter("eafc_im_dstype", "=", DS_TYPE_AUTH_ID)
                    }, DS_FIELDS, DS_ENTRY_FIELDS);
            if (authDs != null) {
                result.put("authDataSource", authDs);
            }
        }

        // 归档配置：数据接口归档配置
        if (checked.contains(VAL_ARCHIVE_CONFIG)) {
            // Unlike the single-record sections, list sections are always written, as an empty
            // list when no record matches the connector.
            result.put("contents", loadListAsMaps(CONTENT_ENTITY,
                    new QFilter[]{new QFilter(FIELD_GROUP, "=", mainId)}, CONTENT_FIELDS, CONTENT_ENTRY_FIELDS));
        }

        // 辅助接口：辅助数据接口 + 文件服务
        if (checked.contains(VAL_AUX_INTERFACE)) {
            // Auxiliary interfaces are data-source records of the same entity, picked by
            // interface-type number instead of type id, and reuse the data-source whitelists.
            result.put("auxDataSources", loadListAsMaps(DS_ENTITY,
                    new QFilter[]{
                            new QFilter(FIELD_GROUP, "=", mainId),
                            new QFilter("eafc_im_dstype.number", "in", AUX_DS_TYPE_NUMBERS)
                    }, DS_FIELDS, DS_ENTRY_FIELDS));
            // File-service records are exported under the same section code as the auxiliary
            // interfaces, so checking "4" always yields both keys.
            result.put("fileServers", loadListAsMaps(FS_ENTITY,
                    new QFilter[]{new QFilter(FIELD_GROUP, "=", mainId)}, FS_FIELDS, FS_ENTRY_FIELDS));
        }

        String number = main.getString(FIELD_NUMBER);
        // Falls back to a fixed word when the connector has no number; for example a null number
        // with JSON gives "connector_connector.json".
        String safeNumber = (number == null || number.isEmpty()) ? "connector" : number;
        // Extension follows the same "yaml" test as serialize; number "C001" with format "yaml"
        // gives "connector_C001.yaml".
        String filename = "connector_" + safeNumber + (FORMAT_YAML.equals(format) ? ".yaml" : ".json");

        byte[] content;
        try {
            // Caught separately so that serialization errors and cache or download errors show
            // different messages to the user.
            content = serialize(result, format);
        } catch (Exception ex) {
            log.error("导出序列化失败，connectorId=" + mainId, ex);
            this.getView().showErrorNotification("导出序列化失败：" + ex.getMessage());
            return;
        }

        try {
            // The file is stored in the platform's temporary file cache rather than written to
            // disk, and it expires after TEMP_FILE_EXPIRE_SECONDS.
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String url = cache.saveAsFullUrl(filename, content, TEMP_FILE_EXPIRE_SECONDS);
            this.getView().download(url);
            // Closing comes after download so the link is issued before the form disappears; if
            // either step throws, the form stays open with an error.
            this.getView().close();
        } catch (Exception ex) {
            log.error("导出文件下载失败，connectorId=" + mainId, ex);
            this.getView().showErrorNotification("导出失败：" + ex.getMessage());
        }
    }

    // ---------------- 实体加载 ----------------

    /** 按过滤条件加载单条实体，转 Map（含明细） */
    @SuppressWarnings("rawtypes")
    private Map<String, Object> loadSingleAsMap(String entity, QFilter[] filters,
                                                Set<String> fieldWhitelist,
                                                Map<String, Set<String>> entryWhitelist) {
        // First query selects only the id column to find the matching records; the full record,
        // entries included, is loaded afterwards by primary key.
        DynamicObject[] arr = BusinessDataServiceHelper.load(entity, "id", filters);
        if (arr == null || arr.length == 0) {
            return null;
        }
        // When several records match, only the first element of the returned array is exported;
        // the rest are ignored.
        DynamicObject full = BusinessDataServiceHelper.loadSingle(arr[0].getPkValue(), entity);
        return full == null ? null : objToMap(full, fieldWhitelist, entryWhitelist, false);
    }

    /** 按过滤条件加载多条实体，转 Map 列表（含明细） */
    @SuppressWarnings("rawtypes")
    private List<Map<String, Object>> loadListAsMaps(String entity, QFilter[] filters,
                                                     Set<String> fieldWhitelist,
                                                     Map<String, Set<String>> entryWhitelist) {
        // Same two-step pattern as loadSingleAsMap: a light id query, then one full load per
        // record, so the query count grows with the number of matches.
        DynamicObject[] arr = BusinessDataServiceHelper.load(entity, "id", filters);
        List<Map<String, Object>> list = new ArrayList<>();
        // Returns an empty list rather than null, so callers can put the result straight into the
        // output map.
        if (arr == null) {
            return list;
        }
        for (DynamicObject ref : arr) {
            // Records that vanish between the two loads come back null and are skipped instead of
            // failing the export.
            DynamicObject full = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), entity);
            if (full != null) {
                list.add(objToMap(full, fieldWhitelist, entryWhitelist, false));
            }
        }
        return list;
    }

    // ---------------- 导出核心：实体 -> Map ----------------

    /**
     * DynamicObject -> LinkedHashMap。
     *
     * @param fieldWhitelist 普通字段白名单（null 表示不导出任何普通字段）
     * @param entryWhitelist 明细实体 -> 明细子字段白名单；未包含的明细不导出；无明细实体传 NO_ENTRIES
     * @param isEntryRow     true 表示当前在导出明细行内部：明细结构字段(id/seq/pid/...)必须导出
     */
    @SuppressWarnings("rawtypes")
    private Map<String, Object> objToMap(DynamicObject obj, Set<String> fieldWhitelist,
                                         Map<String, Set<String>> entryWhitelist, boolean isEntryRow) {
        // A LinkedHashMap keeps fields in the order the entity type lists its properties, which
        // fixes key order in the output file.
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            String name = prop.getName();
            boolean isEntry = prop instanceof EntryProp;

            // 是否允许导出该字段
            boolean allowed;
            // A field passes through one of three gates: named in the field whitelist, a
            // structural field inside an entry row, or an entry whose name is a key of the entry
            // whitelist.
            if (fieldWhitelist != null && fieldWhitelist.contains(name)) {
                allowed = true;
            } else if (isEntryRow && ENTRY_STRUCT_FIELDS.contains(name)) {
                allowed = true; // 明细行内部：必须导出的明细结构字段（不受白名单限制）
            } else {
                // Entries need their own whitelist key; naming an entry only in the field
                // whitelist with no entry key gives rows with only structural fields.
                allowed = isEntry && entryWhitelist != null && entryWhitelist.containsKey(name);
            }
            if (!allowed) {
                continue;
            }

            Object v;
            try {
                // A property that throws on read is skipped silently so one bad field does not
                // abort the whole export.
                v = obj.get(name);
            } catch (Exception ex) {
                continue;
            }
            // Null values are omitted entirely, so absent keys in the output can mean either not
            // whitelisted or empty.
            if (v == null) {
                continue;
            }

            if (isEntry) {
                if (v instanceof DynamicObjectCollection) {
                    // Rows are converted with the entry's sub-field set and NO_ENTRIES, so entries
                    // nested inside a row keep only structural fields, and only if the sub-field
                    // set names them.
                    Set<String> subFields = entryWhitelist.get(name);
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (Object rowObj : (DynamicObjectCollection) v) {
                        if (rowObj instanceof DynamicObject) {
                            rows.add(objToMap((DynamicObject) rowObj, subFields, NO_ENTRIES, true));
                        }
                    }
                    // An entry with no rows, or only non-object rows, is left out rather than
                    // written as an empty list.
                    if (!rows.isEmpty()) {
                        map.put(name, rows);
                    }
                }
            } else if (prop instanceof MulBasedataProp) {
                // 多选基础资料：按 fbasedataid 导出 number 列表
                List<String> numbers = new ArrayList<>();
                if (v instanceof DynamicObjectCollection) {
                    for (Object item : (DynamicObjectCollection) v) {
                        if (item instanceof DynamicObject) {
                            // Each row of a multi-select field holds the selected record under
                            // "fbasedataid"; the export keeps only that record's number, so ids do
                            // not leak into the file.
                            DynamicObject bd = ((DynamicObject) item).getDynamicObject("fbasedataid");
                            if (bd != null) {
                                numbers.add(bd.getString(FIELD_NUMBER));
                            }
                        }
                    }
                }
                if (!numbers.isEmpty()) {
                    map.put(name, numbers);
                }
            } else if (prop instanceof BasedataProp) {
                // Single reference fields are reduced to the referenced record's number; a value
                // that is not a DynamicObject is dropped.
                if (v instanceof DynamicObject) {
                    map.put(name, ((DynamicObject) v).getString(FIELD_NUMBER));
                }
            } else if (v instanceof ILocaleString) {
                // Multilingual text is flattened to its toString form, so only one language value
                // reaches the file.
                map.put(name, v.toString());
            } else if (isSimple(v)) {
                map.put(name, v);
            }
        }
        return map;
    }

    /**
     * Only these value types are copied as they are; any other type that reaches the last branch
     * of objToMap is dropped without notice.
     */
    private boolean isSimple(Object v) {
        return v instanceof String
                || v instanceof Boolean
                || v instanceof Number
                || v instanceof Date
                || v instanceof Character;
    }

    // ---------------- 序列化 ----------------

    private byte[] serialize(Map<String, Object> data, String format) {
        // YAML is written in block style with pretty flow so nested maps and lists appear as
        // indented lines; both formats are encoded as UTF-8 bytes.
        if (FORMAT_YAML.equals(format)) {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);
            return new Yaml(options).dump(data).getBytes(StandardCharsets.UTF_8);
        }
        // fastjson with PrettyFormat writes an indented JSON document; it is the default for every
        // format value other than "yaml".
        return JSON.toJSONString(data, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Accepts the checkbox value in several shapes, with null or blank text meaning nothing
     * selected, which makes doExport stop with a tip.
     */
    private Set<String> toStringSet(Object val) {
        if (val == null) {
            return Collections.emptySet();
        }
        if (val instanceof Set) {
            // A Set is returned directly with no conversion, so its elements are compared as they
            // are by the contains calls in doExport.
            return (Set<String>) val;
        }
        // Other collections become an insertion-ordered set of their elements' strings, skipping
        // nulls and collapsing duplicates.
        if (val instanceof Collection) {
            Set<String> set = new LinkedHashSet<>();
            for (Object o : (Collection<?>) val) {
                if (o != null) {
                    set.add(o.toString());
                }
            }
            return set;
        }
        // A scalar value is treated as comma-separated codes, split on each comma.
        String str = val.toString().trim();
        if (str.isEmpty()) {
            return Collections.emptySet();
        }
        // Pieces go into a LinkedHashSet, so a repeated code such as "2,2" counts once.
        return new LinkedHashSet<>(Arrays.asList(str.split(",")));
    }
}

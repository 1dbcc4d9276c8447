/*
 * Imports one connector definition from an uploaded JSON or YAML attachment into a main record and
 * several child entities. The upload listener rejects files whose extension is not json or yaml.
 * Clicking the confirm button runs doImport, which reads the first attachment, parses it into a
 * JSONObject and calls importConnector inside a new transaction. importConnector saves the main
 * record first so that its primary key can serve as the group of every child row, then replaces
 * each child group by a scope filter. Field copying dispatches on property type, resolves basedata
 * references by number, and rebuilds entry collections with fresh ids and remapped parent links.
 */
package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 连接器导入表单插件。
 * <p>
 * 单个连接器 JSON/YAML 文件解析入口，把一个 system 的主表/子表一次性写入目标环境：
 * <ul>
 *   <li>主表：以 {@code number} 为唯一键 upsert；首次创建时 {@code enable} 默认 {@code 2}（配置中）。</li>
 *   <li>子表（一对多分组）：整组替换——scope 内存在则删后建（不覆盖时整组跳过），不存在则新建。</li>
 *   <li>分录（数组）：统一收口到 {@link #upsertEntry}，整体重建（清空 + 重建）。</li>
 *   <li>基础资料：按 {@code number} 反查实际下游 id 再写入。</li>
 * </ul>
 * 覆盖模式由表单字段 {@code conflict_handling_methods} 决定：{@code "1"} 或未填写时覆盖更新；其他视为跳过。
 */
public class ConnectorImportFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(ConnectorImportFormPlugin.class);

    private static final String ATTACH_PANEL = "attachmentpanelap";
    private static final String FIELD_CONFLICT = "conflict_handling_methods";
    private static final String OP_CONFIRM = "btnok";
    /**
     * Only this value, or a null or empty conflict field, selects overwrite mode in doImport; any
     * other value means skip.
     */
    private static final String CONFLICT_OVERWRITE = "1";

    /**
     * The main entity; an existing record is found by its number field before anything is written.
     */
    private static final String TARGET_ENTITY = "eafc_im_system";

    /** 数据源子表 */
    private static final String DS_ENTITY = "eafc_im_ds";
    /** 内容子表 */
    private static final String CONTENT_ENTITY = "eafc_im_content";
    /** 文件服务子表 */
    private static final String FS_ENTITY = "eafc_im_fs";
    /** 分组字段 (system main id) */
    private static final String FIELD_GROUP = "group";
    /** 编码字段 */
    private static final String FIELD_NUMBER = "number";
    /** 数据源类型字段（基础资料，按 number 过滤） */
    private static final String FIELD_DSTYPE = "eafc_im_dstype";
    /** auth 数据源 number */
    private static final String DSTYPE_AUTH = "1";
    /** 列表数据源 number */
    private static final String DSTYPE_LIST = "2";
    /** 辅助数据源 number 集合 */
    private static final String[] AUX_DSTYPE_NUMBERS = {"3", "4", "5"};
    /** 主表启用状态字段 */
    private static final String FIELD_ENABLE = "enable";
    /** 新建导入的默认启用值 — 配置中 */
    private static final String ENABLE_CONFIGURING = "2";

    /** 分录公共主键（里/外行 id） */
    private static final String ENTRY_PK = "id";
    /** 分录通用父行字段 */
    private static final String ENTRY_PID = "pid";
    /** 行号序列字段 */
    private static final String FIELD_SEQ = "seq";

    /** 自定义父字段名清单 — 重建分录时一并 remap，不直接写入。*/
    private static final String[] CUSTOM_PARENT_FIELDS = {
        "req_parententryid",
        "resp_parententryid",
        "parententryid"
    };

    /**
     * Extensions are compared after lowercasing, so "CONF.JSON" and "a.YAML" pass, while "a.yml"
     * does not.
     */
    private static final String EXT_JSON = "json";
    private static final String EXT_YAML = "yaml";

    // ---------- 事件 ----------

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // When the panel is absent, uploads are not checked, but the confirm button is still
        // registered below.
        AttachmentPanel panel = getControl(ATTACH_PANEL);
        if (panel != null) {
            panel.addUploadListener(this);
        }
        addClickListeners(OP_CONFIRM);
    }

    @Override
    public void upload(UploadEvent evt) {
        // The whole upload is cancelled at the first entry whose name has a disallowed extension;
        // entries whose name cannot be extracted are ignored.
        Object[] urls = evt.getUrls();
        if (urls == null) {
            return;
        }
        for (Object o : urls) {
            String name = extractFileName(o);
            if (name == null) {
                continue;
            }
            if (!isAllowedFile(name)) {
                evt.setCancel(true);
                evt.setCancelMsg("仅支持上传 JSON 或 YAML 文件。");
                return;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only a Control whose key is the confirm key starts the import; other click sources fall
        // through.
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        if (OP_CONFIRM.equals(((Control) source).getKey())) {
            doImport();
        }
    }

    // ---------- 主流程 ----------

    private void doImport() {
        // Only the first attachment is imported; any further uploaded files are ignored.
        AttachmentPanel panel = getControl(ATTACH_PANEL);
        List<Map<String, Object>> attachments = panel == null ? null : panel.getAttachmentData();
        if (attachments == null || attachments.isEmpty()) {
            getView().showTipNotification("请先上传 JSON 或 YAML 配置文件。");
            return;
        }
        Map<String, Object> file = attachments.get(0);
        // A missing name becomes an empty string, which has no extension and so fails the check
        // below.
        String fileName = file.get("name") == null ? "" : file.get("name").toString();
        if (!isAllowedFile(fileName)) {
            getView().showTipNotification("仅支持 JSON 或 YAML 文件。");
            return;
        }
        String url = file.get("url") == null ? null : file.get("url").toString();
        if (url == null || url.isEmpty()) {
            getView().showErrorNotification("无法读取上传文件地址。");
            return;
        }

        // 1) 解析文件
        JSONObject root;
        // Read and parse failures share this catch, so an error while reading the file is also
        // reported as a parse failure.
        try {
            root = parseContent(readFileContent(url), fileName);
        } catch (Exception ex) {
            log.error("解析导入文件失败", ex);
            getView().showErrorNotification("解析文件失败：" + ex.getMessage());
            return;
        }
        // parseContent returns null for blank content or for YAML whose top level is not a
        // mapping, and both end here.
        if (root == null || root.isEmpty()) {
            getView().showErrorNotification("文件内容为空或格式不正确。");
            return;
        }
        JSONObject mainData = root.getJSONObject("main");
        // A file without a main node, or whose main.number is blank after trimming, stops before
        // any transaction is opened.
        if (mainData == null || isBlank(mainData.getString(FIELD_NUMBER))) {
            getView().showErrorNotification("文件中未找到连接器主数据或编码（main.number）。");
            return;
        }

        // 2) 写入（主表 + 各子表）
        String number = mainData.getString(FIELD_NUMBER).trim();
        Object conflictVal = getModel().getValue(FIELD_CONFLICT);
        // Worked values: conflict field "1" gives overwrite true, null or "" also gives true, and
        // "2" gives false.
        boolean overwrite = conflictVal == null || conflictVal.toString().isEmpty() || CONFLICT_OVERWRITE.equals(conflictVal.toString());
        // 使用独立事务；任何子实体失败都整体回滚，避免半程数据入库
        TXHandle tx = TX.requiresNew();
        // markRollback is called only from the catch, and the handle is closed on both paths.
        // Per-field write errors are logged and skipped inside the mapping methods, so they never
        // reach this catch; failures in loading, saving or deleting do.
        try {
            importConnector(root, mainData, number, overwrite);
        } catch (Exception ex) {
            tx.markRollback();
            log.error("导入连接器失败，number=" + number, ex);
            getView().showErrorNotification("导入失败：" + ex.getMessage());
            return;
        } finally {
            tx.close();
        }

        // 3) 通知并关闭
        IFormView parentView = getView().getParentView();
        // With a parent view, the success message is shown there and a form action is sent to it
        // before this view closes; otherwise the message appears on this view.
        if (parentView != null) {
            parentView.showSuccessNotification(String.format("连接器【%s】导入成功。", number));
            getView().sendFormAction(parentView);
        } else {
            getView().showSuccessNotification(String.format("连接器【%s】导入成功。", number));
        }
        getView().close();
    }

    /**
     * 连接器整体导入入口（在独立事务内执行）：
     * 1) 主表 upsert（按 number 反查；不存在则 new + 默认 enable=2；存在则按 overwrite 决定是否覆盖非空）；
     * 2) 列表数据源（listDataSource）、auth 数据源（authDataSource）各自按类型分组处理；
     * 3) 辅助数据源（auxDataSources）按辅助类型集合分组处理；
     * 4) 文件服务 / 内容组按 main_id 整组替换。
     *
     * @param root      完整文件 JSON 对象
     * @param mainData  main 节点（已确认非空）
     * @param number    主表 number（trim 后）
     * @param overwrite 冲突策略：{@code true} 覆盖；{@code false} 跳过已有非空值
     */
    private void importConnector(JSONObject root, JSONObject mainData, String number, boolean overwrite) {
        // 1) 主表 upsert
        DynamicObject main = loadByNumber(TARGET_ENTITY, number);
        // A new record takes every matching field from the file; an existing one is only filled
        // where empty unless overwrite is on.
        boolean mainExists = (main != null);
        if (!mainExists) {
            main = BusinessDataServiceHelper.newDynamicObject(TARGET_ENTITY);
        }
        // Example: an existing main whose name holds "A", a file naming "B", and overwrite false
        // keeps "A"; the same file with overwrite true writes "B".
        applyMapToObject(main, mainData, !mainExists || overwrite);
        // Number and enable are set after mapping, so for a new record they replace whatever the
        // file supplied; enable is forced to the configuring value.
        if (!mainExists) {
            main.set(FIELD_NUMBER, number);
            main.set(FIELD_ENABLE, ENABLE_CONFIGURING);
        }
        // 单实体独立保存：让目标行落库拿到真 id
        SaveServiceHelper.save(new DynamicObject[]{main});
        // The saved primary key is the value every child scope filters on and the value written to
        // each child's group_id.
        Object mainId = main.getPkValue();

        // 2) 列表数据源、auth 数据源
        importChildGroup(DS_ENTITY, dsScope(mainId, DSTYPE_LIST),
            singletonRows(root.getJSONObject("listDataSource")), mainId, overwrite);
        // List and auth rows share one entity but their scopes differ by dstype number, so
        // replacing one group never deletes the other; the auxiliary scope covers the remaining
        // numbers. A missing node yields an empty row list, so under overwrite the existing group
        // is deleted and nothing is created.
        importChildGroup(DS_ENTITY, dsScope(mainId, DSTYPE_AUTH),
            singletonRows(root.getJSONObject("authDataSource")), mainId, overwrite);

        // 3) 辅助数据源（auxDataSources）
        importChildGroup(DS_ENTITY, auxDsScope(mainId),
            toRowList(root.getJSONArray("auxDataSources")), mainId, overwrite);

        // 4) 文件服务 / 内容组（按 main_id 整组；内容按编码引用文件服务，故文件服务先导入）
        importChildGroup(FS_ENTITY, groupScope(mainId),
            toRowList(root.getJSONArray("fileServers")), mainId, overwrite);
        // Contents use the same group-only scope as file servers but on a different entity, so the
        // two groups are replaced independently.
        importChildGroup(CONTENT_ENTITY, groupScope(mainId),
            toRowList(root.getJSONArray("contents")), mainId, overwrite);
    }

    /**
     * 子表整组导入：
     * <ul>
     *   <li>实体内已存在该 scope 记录：{@code overwrite=true} 删后重建；{@code overwrite=false} 整组跳过。</li>
     *   <li>实体内不存在该 scope 记录：直接新建（无论 overwrite 取值）。</li>
     * </ul>
     * 每行独立保存。
     *
     * @param entity   子表实体标识
     * @param scope    过滤条件（与 rows 同源，用于加载与删除）
     * @param rows     文件中的对应行（顶级为 JSONObject 数组）
     * @param mainId   主体真 id（赋到 {@code group_id}）
     * @param overwrite 冲突策略
     */
    private void importChildGroup(String entity, QFilter[] scope, List<JSONObject> rows,
                                  Object mainId, boolean overwrite) {
        // Only the id field is loaded, which is all the delete below needs.
        DynamicObject[] existing = BusinessDataServiceHelper.load(entity, "id", scope);
        boolean hasExisting = existing != null && existing.length > 0;
        if (hasExisting) {
            // In skip mode the whole group is left untouched, even when the file's rows differ
            // from the stored ones.
            if (!overwrite) {
                // 跳过
                return;
            }
            Object[] ids = new Object[existing.length];
            for (int i = 0; i < existing.length; i++) {
                ids[i] = existing[i].getPkValue();
            }
            // Rows are deleted by their collected ids rather than by the scope filter, so only the
            // rows just loaded are removed.
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
        }
        // Each file row is created and saved on its own; an empty list creates nothing.
        for (JSONObject data : rows) {
            saveNewChild(entity, data, mainId);
        }
    }

    private void saveNewChild(String entity, JSONObject data, Object mainId) {
        // Null or empty rows are dropped here as well as in the list builders.
        if (data == null || data.isEmpty()) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // The target is brand new, so every matching field is written; the group field is skipped
        // by the mapping and set explicitly just below.
        applyMapToObject(obj, data, true);
        obj.set("group_id", mainId);
        // 子行编码若文件中有，二次赋写覆盖
        String number = data.getString(FIELD_NUMBER);
        if (!isBlank(number)) {
            obj.set(FIELD_NUMBER, number);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    // ---------- 子表范围 QFilter ----------

    private QFilter[] groupScope(Object mainId) {
        // Matches every row of the given entity that belongs to the main record.
        return new QFilter[]{new QFilter(FIELD_GROUP, "=", mainId)};
    }

    /**
     * The dotted path filters on the number of the referenced dstype record, not on its id.
     */
    private QFilter[] dsScope(Object mainId, String dstypeNumber) {
        return new QFilter[]{
            new QFilter(FIELD_GROUP, "=", mainId),
            new QFilter(FIELD_DSTYPE + ".number", "=", dstypeNumber)
        };
    }

    /** 辅助数据源范围 — 同一条件集合（AUX 编号 IN）覆盖删除与导入。*/
    private QFilter[] auxDsScope(Object mainId) {
        return new QFilter[]{
            new QFilter(FIELD_GROUP, "=", mainId),
            new QFilter(FIELD_DSTYPE + ".number", "in", AUX_DSTYPE_NUMBERS)
        };
    }

    /**
     * Returns an empty list for a null or empty object, so importChildGroup then creates no row.
     */
    private List<JSONObject> singletonRows(JSONObject data) {
        List<JSONObject> list = new ArrayList<>(1);
        if (data != null && !data.isEmpty()) {
            list.add(data);
        }
        return list;
    }

    /**
     * Null and empty array elements are skipped, so the created row count can be lower than the
     * array length.
     */
    private List<JSONObject> toRowList(JSONArray arr) {
        List<JSONObject> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o != null && !o.isEmpty()) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    // ---------- 单对象映射（字段 → 字段；含 BasedataProp / MulBasedataProp / EntryProp） ----------

    /**
     * 把 JSONObject 按「同名字段」写到 DynamicObject。
     * <p>处理规则（按字段类型分发）：
     * <ul>
     *   <li>{@code EntryProp}：value 必须是 List；委托 {@link #upsertEntry} 收口。</li>
     *   <li>{@code MulBasedataProp}：value 是 number 数组，转 fbasedataid_id 重写分录；</li>
     *   <li>{@code BasedataProp}：value 是 number，按 baseEntityId 反查 id 后写 X_id 列；</li>
     *   <li>普通字段：直接 set(name, value)，含 ILocaleString。</li>
     * </ul>
     * 主键与 {@code group} 不参与映射；值为 null 的字段跳过。
     *
     * @param obj       目标 DynamicObject
     * @param data      源 JSONObject
     * @param writeAll  {@code true} 写入所有匹配字段；
     *                  {@code false} 仅补空：参数字段在目标上已有非空值时跳过该字段
     */
    private void applyMapToObject(DynamicObject obj, JSONObject data, boolean writeAll) {
        // Falls back to "id" when the entity type reports no primary key.
        ISimpleProperty primaryKey = obj.getDataEntityType().getPrimaryKey();
        String pkName = primaryKey == null ? "id" : primaryKey.getName();
        // Iterates over the target's properties, so file keys with no matching property are
        // ignored.
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            final String name = prop.getName();
            if (!data.containsKey(name)) {
                continue;
            }
            // 公共：跳过主键 / 分组外键（不参与字段拷贝）
            if (name.equals(pkName) || FIELD_GROUP.equals(name)) {
                continue;
            }
            Object value = data.get(name);
            // 源值为 null 时跳过，不清空目标字段
            if (value == null) {
                continue;
            }
            try {
                // Entry values that are not lists are ignored; for entries the fill-empty check
                // happens inside upsertEntry rather than here.
                if (prop instanceof EntryProp) {
                    if (value instanceof List) {
                        upsertEntry(obj, name, (List<Object>) value, writeAll);
                    }
                } else {
                    // 普通字段 / 基础资料：仅当 writeAll=false 且目标已有非空值时跳过
                    if (!writeAll && targetHasValue(obj, prop, name)) {
                        continue;
                    }
                    if (prop instanceof MulBasedataProp) {
                        applyMulBasedata(obj, (MulBasedataProp) prop, name, value);
                    } else if (prop instanceof BasedataProp) {
                        // Example: value "001" is looked up by number "001" in the referenced base
                        // entity; when no record matches, the field keeps its current value.
                        String baseEntity = ((BasedataProp) prop).getBaseEntityId();
                        Object refId = lookupBasedataId(baseEntity, String.valueOf(value));
                        if (refId != null) {
                            // The resolved id is written to the name plus "_id" column, not to the
                            // property itself.
                            obj.set(name + "_id", refId);
                        }
                    } else {
                        obj.set(name, value);
                    }
                }
            } catch (Exception ex) {
                log.warn("导入字段写入失败，field=" + name + "，已跳过：" + ex.getMessage());
            }
        }
    }

    /**
     * 判断目标对象在该字段上是否已有「表示占用」的值——用于补空模式下跳过覆盖：
     * <ul>
     *   <li>普通字段：null、空字符串或空 LocaleString 视为空；</li>
     *   <li>基础资料（BasedataProp）：用 getDynamicObject 拿主对象，null 视为空；</li>
     *   <li>分录（EntryProp / MulBasedataProp）：集合 size>0 视为有值。</li>
     * </ul>
     */
    private boolean targetHasValue(DynamicObject obj, IDataEntityProperty prop, String name) {
        // Any exception while reading returns false, so the field is treated as empty and gets
        // written.
        try {
            if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                DynamicObjectCollection c = obj.getDynamicObjectCollection(name);
                return c != null && !c.isEmpty();
            }
            if (prop instanceof BasedataProp) {
                return obj.getDynamicObject(name) != null;
            }
            Object v = obj.get(name);
            if (v == null) {
                return false;
            }
            // A locale string counts as empty when its string form is empty.
            if (v instanceof ILocaleString) {
                return !v.toString().isEmpty();
            }
            if (v instanceof CharSequence) {
                return ((CharSequence) v).length() > 0;
            }
            // Any other non-null value counts as present, including numbers such as 0 and the
            // boolean false.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // ---------- 分录重建 ----------

    /**
     * 分录收口 — 保存分录。
     * <p>内部统一委托 {@link #rebuildEntryRows}：整体清空 + 重建（新行用 {@code DB.genGlobalLongId} 分配 id）。
     * <ul>
     *   <li>{@code writeAll=true}（覆盖模式）：直接重建；</li>
     *   <li>{@code writeAll=false}（补空模式）：若目标分录已有任意行 → 整体跳过；若目标分录为空 → 重建（补档语义）。</li>
     * </ul>
     */
    private void upsertEntry(DynamicObject parent, String entryKey,
                             List<Object> rows, boolean writeAll) {
        // A property with no collection on this object is skipped silently.
        DynamicObjectCollection coll = parent.getDynamicObjectCollection(entryKey);
        if (coll == null) {
            return;
        }
        // Example: in fill-empty mode a target entry holding two rows is left unchanged, while an
        // empty one is filled from the file.
        if (!writeAll && coll.size() > 0) {
            // 补空模式：目标已有任意行 → 整体跳过
            return;
        }
        rebuildEntryRows(coll, rows);
    }

    /**
     * 整体重建分录：清空目标集合 → 按 source 顺序新建行 → 二次循环 remap pid 与 customParents。
     * <p>通用字段 {@code pid} 与自定义父字段清单 {@link #CUSTOM_PARENT_FIELDS} 在二次循环中 remap。
     */
    private void rebuildEntryRows(DynamicObjectCollection coll, List<Object> rows) {
        // The collection is cleared first, so rows absent from the file disappear and surviving
        // rows get new ids.
        coll.clear();
        // Keys are old row ids normalised by normalizeKey; values are the newly generated ids.
        Map<Object, Long> oldToActual = new HashMap<>(rows.size() * 2);
        // 一次循环：装填行字段（pid/customParent 延后）
        List<DynamicObject> targetRows = new ArrayList<>(rows.size());
        List<JSONObject> rowDatas = new ArrayList<>(rows.size());
        int seq = 1;
        for (Object rowObj : rows) {
            // Non-map elements are skipped without consuming a sequence number.
            if (!(rowObj instanceof Map)) {
                continue;
            }
            JSONObject rowData = toJSONObject(rowObj);
            Object oldId = rowData.get(ENTRY_PK);
            DynamicObject targetRow = coll.addNew();
            // 行级 id 显式分配，供父字段 remap 使用
            long newPk = DB.genGlobalLongId();
            // The field-writing call always gets writeAll true because the collection was just
            // cleared; nested entries are rebuilt through upsertEntry the same way.
            applyEntryRowFields(targetRow, rowData, true);
            // id and seq are set after the fields; the field copy skips both, so file values never
            // override them.
            trySet(targetRow, ENTRY_PK, newPk);
            // Sequence numbers run 1, 2, 3 over accepted rows only.
            trySet(targetRow, FIELD_SEQ, seq++);
            // Rows without an old id can't be matched as parents; for a duplicate old id the later
            // row's new id wins.
            if (oldId != null) {
                oldToActual.put(normalizeKey(oldId), newPk);
            }
            targetRows.add(targetRow);
            rowDatas.add(rowData);
        }
        // 二次循环：remap pid 与 customParents
        for (int i = 0; i < targetRows.size(); i++) {
            DynamicObject row = targetRows.get(i);
            JSONObject rowData = rowDatas.get(i);
            remapParent(row, rowData, ENTRY_PID, oldToActual);
            for (String pf : CUSTOM_PARENT_FIELDS) {
                remapParent(row, rowData, pf, oldToActual);
            }
        }
    }

    /**
     * 把单行普通字段写入分录 {@link DynamicObject}；
     * 嵌套分录仍然递归走 {@link #upsertEntry}，
     * 但跳过 id / pid / seq / 自定义父字段——它们由外层单独赋值或 remap。
     */
    private void applyEntryRowFields(DynamicObject row, JSONObject rowData, boolean writeAll) {
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (!rowData.containsKey(name)) {
                continue;
            }
            // 跳过：主键 id / 父字段 pid / 行号 seq / 自定义父字段（外层 remap 后再写）
            if (ENTRY_PK.equals(name) || ENTRY_PID.equals(name)
                    || FIELD_SEQ.equals(name) || isCustomParent(name)) {
                continue;
            }
            Object value = rowData.get(name);
            if (value == null) {
                continue;
            }
            try {
                if (prop instanceof EntryProp) {
                    if (value instanceof List) {
                        upsertEntry(row, name, (List<Object>) value, writeAll);
                    }
                } else {
                    if (!writeAll && targetHasValue(row, prop, name)) {
                        continue;
                    }
                    if (prop instanceof MulBasedataProp) {
                        applyMulBasedata(row, (MulBasedataProp) prop, name, value);
                    } else if (prop instanceof BasedataProp) {
                        String baseEntity = ((BasedataProp) prop).getBaseEntityId();
                        Object refId = lookupBasedataId(baseEntity, String.valueOf(value));
                        if (refId != null) {
                            row.set(name + "_id", refId);
                        }
                    } else {
                        row.set(name, value);
                    }
                }
            } catch (Exception ex) {
                log.warn("导入分录字段写入失败，field=" + name + "，已跳过：" + ex.getMessage());
            }
        }
    }

    /**
     * 按 oldToNew 表把 row 的某个父字段（pid 或 customParent）remap 到 newId。
     * <p>源数据无该父字段或值为 null 时不处理；映射不到时写 0。
     */
    private void remapParent(DynamicObject row, JSONObject rowData, String parentField,
                             Map<Object, Long> oldToNew) {
        // When the file row has no such key, the field keeps whatever the new row started with.
        if (!rowData.containsKey(parentField)) {
            return;
        }
        Object oldParent = rowData.get(parentField);
        if (oldParent == null) {
            return;
        }
        // Both sides are normalised, so a parent given as the string "20" matches an id given as
        // the number 20.
        Long newParent = oldToNew.get(normalizeKey(oldParent));
        // An unmatched parent is written as 0; for example pid 99 with no row whose id is 99 gives
        // 0. trySet tolerates rows lacking the field.
        trySet(row, parentField, newParent == null ? 0L : newParent);
    }

    /** 多基础资料字段 — 转 fbasedataid_id 列表重写分录。*/
    private void applyMulBasedata(DynamicObject obj, MulBasedataProp prop,
                                  String name, Object value) {
        if (!(value instanceof List)) {
            return;
        }
        DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
        if (coll == null) {
            return;
        }
        // The collection is cleared before lookups, so unresolved numbers shrink the result; ["A",
        // "X"] with X unknown leaves one item.
        coll.clear();
        String baseEntity = prop.getBaseEntityId();
        for (Object num : (List<Object>) value) {
            if (num == null) {
                continue;
            }
            Object refId = lookupBasedataId(baseEntity, String.valueOf(num));
            if (refId != null) {
                DynamicObject item = coll.addNew();
                // Each item stores only the referenced id in its fbasedataid_id column.
                item.set("fbasedataid_id", refId);
            }
        }
    }

    // ---------- 工具 ----------

    /** 按 number 字段反查实体记录（用于主表 upsert 判定）。*/
    private DynamicObject loadByNumber(String entity, String number) {
        // A blank number never matches, so the caller treats the record as new.
        if (isBlank(number)) {
            return null;
        }
        // The query loads ids only; the full object is fetched by primary key afterwards.
        DynamicObject[] arr = BusinessDataServiceHelper.load(entity, "id",
            new QFilter[]{new QFilter(FIELD_NUMBER, "=", number)});
        // When several records share the number, the first one returned is used.
        if (arr == null || arr.length == 0) {
            return null;
        }
        // 走单条加载拿到完整 DynamicObject
        return BusinessDataServiceHelper.loadSingle(arr[0].getPkValue(), entity);
    }

    /** 按基础资料实体 + number 反查目标环境下的真 ID（null 表示基础资料不存在）。*/
    private Object lookupBasedataId(String entity, String number) {
        if (entity == null || isBlank(number)) {
            return null;
        }
        // The lookup filters the base entity on its number field alone.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity,
            new QFilter[]{new QFilter(FIELD_NUMBER, "=", number)});
        return obj == null ? null : obj.getPkValue();
    }

    /** set 字段但吞异常（避免单字段问题拖垮整单）。*/
    private void trySet(DynamicObject obj, String field, Object value) {
        try {
            // Any failure, such as a field the entity lacks, is swallowed so the remaining steps
            // for the row continue.
            obj.set(field, value);
        } catch (Exception ignore) {
            // 字段缺失时跳过
        }
    }

    /** 是否为分录级自定义父字段。 */
    private boolean isCustomParent(String name) {
        // Linear scan over the custom parent field list; the match is case-sensitive.
        for (String pf : CUSTOM_PARENT_FIELDS) {
            if (pf.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * 把任意对象归一化为稳定的字符串 Key — 数值型 ID 统一为 Long 字符串（避免 1001 vs 1001L 不一致）。
     */
    private Object normalizeKey(Object key) {
        if (key == null) {
            return null;
        }
        // Numbers collapse to their long value as a string, so Integer 1001 and Long 1001L both
        // become "1001"; a fractional value such as 1001.5 also becomes "1001".
        if (key instanceof Number) {
            return String.valueOf(((Number) key).longValue());
        }
        // Other values are stringified and trimmed, so " 1001 " matches the number 1001.
        return String.valueOf(key).trim();
    }

    /** 通用：把分录行元素（Map）转为 JSONObject。*/
    private JSONObject toJSONObject(Object obj) {
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        // Plain maps, such as those produced by YAML, are wrapped so their rows can be read with
        // JSONObject getters.
        return new JSONObject((Map<String, Object>) obj);
    }

    /** 读 BOS 附件内容：优先临时文件 (configKey)，其次正式附件。 */
    private String readFileContent(String url) throws Exception {
        InputStream in = null;
        try {
            // The temporary cache is read only when the url carries configKey= and the cache
            // reports it exists; every other url goes to the attachment file service.
            if (url.contains("configKey=") && CacheFactory.getCommonCacheFactory()
                .getTempFileCache().exists(url)) {
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            } else {
                in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Copies the stream in 4096-byte chunks until end of stream.
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            // The bytes are always decoded as UTF-8, regardless of the file's declared encoding.
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            // The stream is closed in finally, and any close error is ignored so it can't replace
            // the result or the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /** 解析 JSON / YAML 文件为 JSONObject。 */
    private JSONObject parseContent(String content, String fileName) {
        if (content == null || content.trim().isEmpty()) {
            return null;
        }
        String ext = fileExtension(fileName);
        // Only the yaml extension takes the YAML path; every other extension, in practice json, is
        // parsed by fastjson.
        if (EXT_YAML.equals(ext)) {
            Object loaded = new Yaml(new SafeConstructor()).load(content);
            // A YAML document whose top level is a list or scalar yields null, which doImport
            // reports as empty content.
            return loaded instanceof Map ? new JSONObject((Map) loaded) : null;
        }
        // json 直接交给 fastjson
        return JSON.parseObject(content);
    }

    private boolean isAllowedFile(String fileName) {
        String ext = fileExtension(fileName);
        return EXT_JSON.equals(ext) || EXT_YAML.equals(ext);
    }

    private String fileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Names with no dot or ending in a dot, such as "config" or "config.", have no extension.
        int idx = fileName.lastIndexOf('.');
        if (idx < 0 || idx == fileName.length() - 1) {
            return "";
        }
        // Only the text after the last dot counts, so "a.json.yaml" is treated as YAML.
        return fileName.substring(idx + 1).toLowerCase(Locale.ROOT);
    }

    private String extractFileName(Object urlObj) {
        // For map entries the name is preferred; the url is used only when no name is present.
        if (urlObj instanceof Map) {
            Object name = ((Map<?, ?>) urlObj).get("name");
            if (name != null) {
                return name.toString();
            }
            Object u = ((Map<?, ?>) urlObj).get("url");
            return u == null ? null : u.toString();
        }
        // Non-map entries are checked by their string form.
        return urlObj == null ? null : urlObj.toString();
    }
}

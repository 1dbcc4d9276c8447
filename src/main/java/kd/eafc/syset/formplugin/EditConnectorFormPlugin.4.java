package kd.eafc.syset.formplugin;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Form plugin for editing a connector. It fills the form from the linked content record and from
 * the connector's auth and list data sources, and it takes over save, preview, expand/collapse and
 * add-child operations.
 */
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EditConnectorFormPlugin.class);

    /** 鉴权数据源类型 ID */
    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;

    /** 列表数据源类型 ID */
    private static final Long DS_TYPE_LIST_ID = 1788469325456214016L;

    /** 列表数据源必填字段（非条件判断） */
    private static final String[] LIST_DS_REQUIRED_FIELDS = {
            "list_datasource_number", "list_datasource_name",
            "list_interface_type", "list_request_method"
    };

    /** 列表数据源 Web Service 条件必填字段 */
    private static final String[] LIST_WS_REQUIRED_FIELDS = {
            "list_soap_protocol", "list_namespace",
            "list_method_name", "list_soap_action"
    };

    private static final Map<String, String> DS_FIELD_MAPPING;
    private static final Map<String, String> DS_ENTRY_IN_FIELD_MAPPING;
    private static final Map<String, String> SECOND_ENTRY_FIELD_MAPPING;
    private static final Map<String, String> SIGNATURE_ENTRY_FIELD_MAPPING;
    private static final Map<String, String> DS_ENTRY_OUT_FIELD_MAPPING;
    private static final Map<String, String> RESP_TREE_ENTRY_2_FIELD_MAPPING;
    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING;
    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING_2;
    private static final Map<String, String> LIST_DS_ENTRY_IN_FIELD_MAPPING;
    private static final Map<String, String> LIST_DS_HEADER_FIELD_MAPPING;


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
        String connectorId = (String) getPageCache().get("__editingId");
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
            TreeEntryGrid treeGrid = (TreeEntryGrid) getView().getControl("in_treeentryentity");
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
            TreeEntryGrid outTreeGrid = (TreeEntryGrid) getView().getControl("out_treeentryentity");
            if (outTreeGrid != null) {
                outTreeGrid.setCollapse("collapse_all_out".equals(operateKey));
            }
            return;
        }

        // insertentry4：入参配置树添加子节点，仅对象类型允许添加
        if ("insertentry4".equals(operateKey)) {
            EntryGrid grid = (EntryGrid) getView().getControl("in_treeentryentity");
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
            EntryGrid outGrid = (EntryGrid) getView().getControl("out_treeentryentity");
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
}

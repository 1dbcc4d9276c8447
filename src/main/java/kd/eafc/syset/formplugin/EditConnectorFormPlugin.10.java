package kd.eafc.syset.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    /**
     * The eafc_im_dstype value that marks the authentication data source in the lookups below.
     */
    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;

    // 提取规则字段映射（第二个树）：数据源字段 -> 表单字段
    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING_2;

	// ==================== 提取字段按钮点击（第二个树） ====================

    private void handleAddExtractionRule2() {
    	EntryGrid grid = (EntryGrid) this.getView().getControl("resp_treeentryentity2");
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

        DynamicObject row = (DynamicObject) rows.get(selectedRows[0]);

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
            DynamicObject src = (DynamicObject) dsRows.get(i);
            // Uses the indexes returned by the batch create, not i, because those are the
            // positions the new rows actually occupy.
            DynamicObject dst = (DynamicObject) formRows.get(rowIndexes[i]);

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
            DynamicObject formRow = (DynamicObject) formRows.get(i);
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

            DynamicObject changedRow = (DynamicObject) treeRows.get(changedRowIndex);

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
                DynamicObject ruleRow = (DynamicObject) ruleRows.get(i);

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
        Tab tab = (Tab) this.getControl("tabap");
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
    }

    // ==================== 删除辅助数据源/文件服务器 ====================

    /**
     * 删除当前选中的辅助数据源或辅助文件服务器页签。
     * 已保存的配置需弹出确认框，未保存的直接移除 UI。
     *
     * <p>通过 cache key <code>aux_ds_id_{tabKey}</code> / <code>aux_fs_id_{tabKey}</code> 判断该页签是否已落库。
     */
    private void handleDeleteAuxTab() {
        Tab tab = (Tab) this.getControl("tabap");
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
        Tab tab = (Tab) this.getControl("tabap");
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
        Tab tab = (Tab) this.getView().getControl("guidecontent");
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
}

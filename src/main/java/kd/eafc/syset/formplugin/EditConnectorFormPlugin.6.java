package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Form plugin for editing a connector record (eafc_im_system) together with its data sources, node
 * content and the auxiliary data source and file service tabs. Auxiliary tabs keep their data in
 * the page cache, keyed by tab key, until save.
 */
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    // ---- 字段映射表 ----
    private static final Map<String, String> FIELD_MAPPING;
    /**
     * Key is the entity field and value is the form field, as with FIELD_MAPPING,
     * LIST_DS_HEADER_FIELD_MAPPING and CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING.
     */
    private static final Map<String, String> LIST_DS_ENTRY_IN_FIELD_MAPPING;
    private static final Map<String, String> LIST_DS_HEADER_FIELD_MAPPING;
    private static final Map<String, String> CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING;
    /**
     * The direction is reversed here: key is the form or cached JSON field and value is the entity
     * field. The same holds for DS_HEADER, DS_IN, DS_OUT, AUX_FS and FS_CONN mappings.
     */
    private static final Map<String, String> AUX_DS_FIELD_MAPPING;
    private static final Map<String, String> DS_HEADER_FIELD_MAPPING;
    private static final Map<String, String> DS_IN_FIELD_MAPPING;
    private static final Map<String, String> DS_OUT_FIELD_MAPPING;
    private static final Map<String, String> AUX_FS_FIELD_MAPPING;
    private static final Map<String, String> FS_CONN_FIELD_MAPPING;

    private void saveToTarget() {
        String editingId = (String) this.getPageCache().get("__editingId");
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
        boolean dataChanged = this.getModel().getDataChanged();
        if (isNew || dataChanged) {
            // enable is only reset on insert or when the form is dirty, so saving an unchanged
            // form keeps the stored value.
            target.set("enable", "2");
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
        String auxCurrentTab = (String) this.getPageCache().get("__auxCurrentTab");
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
        String currentTabKey = (String) this.getPageCache().get("__auxCurrentTab");
        // 先把当前 Tab 的界面数据写入缓存
        if (currentTabKey != null && currentTabKey.startsWith("aux_ds_")) {
            this.saveAuxTabData(currentTabKey);
        }
        String dynTabs = (String) this.getPageCache().get("__auxDynTabs");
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
            String json = (String) this.getPageCache().get("aux_ds_data_" + tabKey);
            if (json == null || json.isEmpty()) {
                continue;
            }
            JSONObject data = JSONObject.parseObject(json);

            // 判定实体是 INSERT 还是 UPDATE：以 aux_ds_id_{tabKey} 缓存是否有值为准
            String dsIdCache = (String) this.getPageCache().get("aux_ds_id_" + tabKey);
            // Decided from the cache before loading, because loadOrCreateAuxDs falls back to a new
            // object when the id cannot be parsed or loaded.
            boolean dsIsNew = (dsIdCache == null || dsIdCache.isEmpty());

            DynamicObject ds = loadOrCreateAuxDs(tabKey);
            ds.set("group", mainPk);
            // enable 固定为 1
            ds.set("enable", "1");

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
        String idStr = (String) this.getPageCache().get("aux_ds_id_" + tabKey);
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
        String currentTabKey = (String) this.getPageCache().get("__auxCurrentTab");
        if (currentTabKey != null && currentTabKey.startsWith("aux_fs_")) {
            this.saveAuxTabData(currentTabKey);
        }
        String dynTabs = (String) this.getPageCache().get("__auxDynTabs");
        if (dynTabs == null || dynTabs.isEmpty()) return;
        for (String tabKey : dynTabs.split(",")) {
            if (tabKey.isEmpty() || !tabKey.startsWith("aux_fs_")) continue;
            String json = (String) this.getPageCache().get("aux_fs_data_" + tabKey);
            if (json == null || json.isEmpty()) continue;
            JSONObject data = JSONObject.parseObject(json);
            // 判定实体是 INSERT 还是 UPDATE：以 aux_fs_id_{tabKey} 缓存为准（同 saveAuxDsData）
            String fsIdCache = (String) this.getPageCache().get("aux_fs_id_" + tabKey);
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
        String idStr = (String) this.getPageCache().get("aux_fs_id_" + tabKey);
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

}

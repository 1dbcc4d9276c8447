package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Connector edit form plugin. Handles the loading and saving of auxiliary
 * data-source and file-server tabs, the archive content tabs, tab switching
 * with required-field checks, and the conversion of entry rows to and from
 * cached JSON.
 */
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    /**
     * 当前辅助 Tab 加载期间屏蔽各字段 dataChange 的脏标记；避免赋值副作用触发误标。
     */
    private boolean suppressAuxDirtyFlag = false;

    /**
     * The DS group is required on every data-source tab; the HTTP or SOAP group is added according
     * to interface_type.
     */
    private static final String[] AUX_DS_REQUIRED_FIELDS = {"datasource_number", "datasource_name",
            "datasource_type", "interface_type", "request_address"};
    private static final String[] AUX_HTTP_REQUIRED_FIELDS = {"request_method"};
    private static final String[] AUX_WS_REQUIRED_FIELDS = {"soap_protocol", "namespace",
            "method_name", "soap_action"};
    private static final String[] FS_REQUIRED_FIELDS = {"file_server_number",
            "file_server_name", "file_server_type"};
    private static final String[] FS_CONN_REQUIRED_FIELDS = {"connection_cfg_ip",
            "connection_cfg_port", "connection_cfg_login_user", "connection_cfg_password"};

    /**
     * 辅助面板字段 → 数据源实体字段映射。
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

    /**
     * 在 {@code tabap} 上为每条文件服务器记录追加一个动态页签，并把记录数据缓存到 pageCache。
     */
    private void loadAuxFsRecords(Object mainPk) {
        // Without the tabap control nothing is loaded or cached.
        kd.bos.form.container.Tab mainAuxTab = (kd.bos.form.container.Tab) this.getControl("tabap");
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

            JSONObject dsData = new JSONObject();
            for (java.util.Map.Entry<String, String> e : AUX_FS_FIELD_MAPPING.entrySet()) {
                dsData.put(e.getKey(), readEntityValue(fsObj, e.getValue()));
            }
            JSONObject dsEntries = new JSONObject();
            // The entity entry eafc_entryentity is cached under the form entry key
            // connection_entryentity, because the restore looks it up by that key.
            dsEntries.put("connection_entryentity",
                    buildFlatEntryArray(fsObj, "eafc_entryentity", FS_CONN_FIELD_MAPPING));
            // This uses the same "__entries__" layout as saveAuxTabData, so loaded and edited tabs
            // restore through one path.
            dsData.put("__entries__", dsEntries);
            // The key is "aux_fs_data_" plus the tab key, e.g. record id 1001 gives
            // "aux_fs_data_aux_fs_1001". This is the key saveAuxTabData and restoreAuxTabDataInner
            // use.
            this.getPageCache().put("aux_fs_data_" + tabKey, dsData.toJSONString());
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
        kd.bos.form.container.Tab contentCardTab = (kd.bos.form.container.Tab) this.getControl("tabap1");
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
                    kd.bos.form.container.Tab ct = (kd.bos.form.container.Tab) this.getControl("tabap1");
                    if (ct != null) {
                        ct.activeTab("archive_dyn_tab_" + currentContentId);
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
                        kd.bos.form.container.Tab auxTab = (kd.bos.form.container.Tab) this.getControl("tabap");
                        if (auxTab != null) {
                            auxTab.activeTab(prevTabKey);
                        }
                        return;
                    }
                } else if (prevTabKey.startsWith("aux_fs_")) {
                    saveAuxTabData(prevTabKey);
                    if (!validateAuxFsRequiredFields()) {
                        kd.bos.form.container.Tab auxTab = (kd.bos.form.container.Tab) this.getControl("tabap");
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

        // 4) 更新当前 Tab 记录并清脏标记
        this.getPageCache().put("__auxCurrentTab", newTabKey);
        // The restore above wrote values through the model, so any dirty mark for this tab is
        // dropped; the tab starts out clean after each switch.
        this.getPageCache().remove("__auxDirty_" + newTabKey);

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

}

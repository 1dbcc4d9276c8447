package kd.eafc.syset.formplugin;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@SuppressWarnings({"rawtypes", "unchecked"})
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    // Called after a content record is deleted. It switches to the first remaining content of the
    // connector, ordered by number. If there is none, or the connector id is missing or does not
    // parse, the content fields are cleared and both areas are hidden. The success message is
    // always shown.
    private void activateRemainingContent() {
        String connectorIdStr = (String) this.getPageCache().get("__editingId");
        boolean activated = false;
        if (connectorIdStr != null && !connectorIdStr.isEmpty()) {
            try {
                long connectorId = Long.parseLong(connectorIdStr);
                DynamicObjectCollection remaining = QueryServiceHelper.query("eafc_im_content", "id",
                        new QFilter[]{new QFilter("group", "=", connectorId)}, "number");
                if (remaining != null && !remaining.isEmpty()) {
                    Object firstId = ((DynamicObject)remaining.get(0)).getPkValue();
                    String firstTabKey = "archive_dyn_tab_" + firstId;
                    Tab tab = (Tab)this.getControl("tabap1");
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
                model.setValue(field, (Object)null);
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
                    model.setValue(field, (Object)null);
                } catch (Exception e) {
                }

                view.updateView(field);
            }
        }

        this.updateArchiveVisibility();
        String connectorId = (String)this.getPageCache().get("__editingId");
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
        String contentIdStr = (String)this.getPageCache().get("__currentContentId");
        if (contentIdStr != null && !contentIdStr.isEmpty()) {
            String connectorIdStr = (String)this.getPageCache().get("__editingId");
            if (connectorIdStr != null && !connectorIdStr.isEmpty()) {
                if (this.isUnsavedContentId(contentIdStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存当前归档配置后再复制。", "EditConnectorFormPlugin_37", "eafc-syset", new Object[0]));
                } else if (!this.saveContentData((Object)null)) {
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
                        Tab tab = (Tab)this.getControl("tabap1");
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
                DynamicObject srcRow = (DynamicObject)srcRows.get(i);
                DynamicObject newRow = (DynamicObject)newRows.get(i);
                Object oldPid = srcRow.get("parententryid");
                long newPid = 0L;
                // A parent id that is not among the copied rows, including null, becomes 0, which
                // makes the row a root.
                if (oldPid != null && oldPkToNewPk.containsKey(oldPid)) {
                    newPid = (Long)oldPkToNewPk.get(oldPid);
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
        String contentIdStr = (String)this.getPageCache().get("__currentContentId");
        if (contentIdStr != null && !contentIdStr.isEmpty()) {
            Tab tab = (Tab)this.getControl("tabap1");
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
            String dsField = (String)entry.getKey();
            String formField = (String)entry.getValue();
            ds.set(dsField, model.getValue(formField));
        }

        // Setting resetTestResult clears any earlier test result, so a changed configuration is
        // not shown as tested.
        if (resetTestResult) {
            ds.set("eafc_test_result", (Object)null);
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
            String dsField = (String)entry.getKey();
            String formField = (String)entry.getValue();
            ds.set(dsField, model.getValue(formField));
        }

        if (resetTestResult) {
            ds.set("eafc_test_result", (Object)null);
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
                    String dsField = (String)entry.getKey();
                    String formField = (String)entry.getValue();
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
                    String dsField = (String)entry.getKey();
                    String formField = (String)entry.getValue();

                    try {
                        dsRow.set(dsField, formRow.get(formField));
                    } catch (Exception e) {
                    }
                }
            }

            // map the form's tree parent ids onto the newly generated data-source row ids
            for(int i = 0; i < formRows.size(); ++i) {
                DynamicObject formRow = (DynamicObject)formRows.get(i);
                DynamicObject dsRow = (DynamicObject)dsRowList.get(i);
                Object srcPid = formRow.get("pid");
                long parentDsPk = 0L;
                if (srcPid != null && srcPkToDsPk.containsKey(srcPid)) {
                    parentDsPk = (Long)srcPkToDsPk.get(srcPid);
                }

                dsRow.set("req_parententryid", parentDsPk);
                dsRow.set("seq", i + 1);
            }

        }
    }

    // Type id of the auth data source. Together with group, it selects one eafc_im_ds record per
    // connector.
    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;

    // Type id of the list data source, used in the same way as DS_TYPE_AUTH_ID.
    private static final Long DS_TYPE_LIST_ID = 1788469325456214016L;

    private static final Map<String, String> DS_FIELD_MAPPING;

    private static final Map<String, String> LIST_DS_FIELD_MAPPING;

    private static final Map<String, String> DS_ENTRY_IN_FIELD_MAPPING;

    private static final Map<String, String> SECOND_ENTRY_FIELD_MAPPING;

    private static final Map<String, String> SIGNATURE_ENTRY_FIELD_MAPPING;

    private static final Map<String, String> DS_ENTRY_OUT_FIELD_MAPPING;

    private static final Map<String, String> RESP_TREE_ENTRY_2_FIELD_MAPPING;

    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING;

    // These fields are cleared, cached per tab and restored as one set, so a field added here
    // takes part in all three.
    private static final String[] CONTENT_CLEAR_FIELDS;

    private static final Map<String, String> RULE_EXTRACT_FIELD_MAPPING_2;

    private static final Map<String, String> LIST_DS_ENTRY_IN_FIELD_MAPPING;

    private static final Map<String, String> LIST_DS_HEADER_FIELD_MAPPING;

    private static final Map<String, String> CONTENT_TREE_ENTRY_OUT_FIELD_MAPPING;
}

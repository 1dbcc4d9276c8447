package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.base.util.TreeMappingTransformer;
import kd.eafc.common.util.StringUtil;

public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    /**
     * Set only while a type change deletes descendant rows, so that afterDeleteRow skips its
     * recalculation for each single delete. It is reset in a finally block so that a failing
     * delete cannot leave recalculation switched off for later user deletes.
     */
    private boolean clearingChildRowsForTypeChange = false;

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
        DynamicObject currentRow = (DynamicObject) rows.get(selectedRows[0]);
        String fieldType = safeString(currentRow.get("arc_cfg_out_field_type"));
        if (!"array".equals(fieldType)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有数组类型才可标记为主体数据。", "EditConnectorFormPlugin_91", "eafc-syset"));
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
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
        DynamicObjectCollection entryEntities = rows;
        interfaceJson.put("entryEntities", entryEntities);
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

        DynamicObject currentRow = (DynamicObject) rows.get(rowIndex);
        Object currentPid = currentRow.get("pid");

        // 检查同一父级下是否已存在相同的字段名
        for (int i = 0; i < rows.size(); i++) {
            if (i == rowIndex) continue;
            DynamicObject other = (DynamicObject) rows.get(i);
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
        boolean isArrayOfObject = "array".equals(newType) || "object".equals(newType);
        if (!wasArrayOrObject && !isArrayOfObject) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("in_treeentryentity");
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }

        DynamicObject currentRow = (DynamicObject) rows.get(rowIndex);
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
            DynamicObject newRow = (DynamicObject) rows.get(newIdx);
            newRow.set("pid", parentId);
            newRow.set("list_cfg_in_field", "items");
            newRow.set("list_cfg_in_field_type", "string");
        } else if ("object".equals(newType)) {
            int newIdx = model.createNewEntryRow("in_treeentryentity");
            DynamicObject newRow = (DynamicObject) rows.get(newIdx);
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
        boolean isArrayOfObject = "array".equals(newType) || "object".equals(newType);
        if (!wasArrayOrObject && !isArrayOfObject) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("out_treeentryentity");
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }

        DynamicObject currentRow = (DynamicObject) rows.get(rowIndex);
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
            DynamicObject newRow = (DynamicObject) rows.get(newIdx);
            newRow.set("pid", parentId);
            newRow.set("arc_cfg_out_ds_field", "items");
            newRow.set("arc_cfg_out_field_type", "string");
        } else if ("object".equals(newType)) {
            int newIdx = model.createNewEntryRow("out_treeentryentity");
            DynamicObject newRow = (DynamicObject) rows.get(newIdx);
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
}

package kd.eafc.syset.formplugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 连接器配置表单插件
 *
 * <p>负责参数接入树和接出树的行管理、节点路径生成和字段名重复校验。</p>
 */
public class EditConnectorFormPlugin extends AbstractFormPlugin implements TabSelectListener,
        BeforeF7SelectListener {

    private static final Pattern TEMPLATE_VAR_PATTERN;

    /** 系统变量字段名集合 */
    private static final Set<String> SYSTEM_VARIABLE_FIELDS;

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
            ((DynamicObject) rows.get(idx)).set("pid", 0L);
            getModel().deleteEntryRow("out_treeentryentity", idx);
        }
    }

    /**
     * 递归收集接出树指定节点的所有子孙记录索引
     */
    private void collectDescendantIndices(DynamicObjectCollection rows, Object parentId, List<Integer> result) {
        for (int i = 0; i < rows.size(); i++) {
            Object pid = ((DynamicObject) rows.get(i)).get("pid");
            // Rows match only when the stored pid equals parentId by type and value, so a Long id
            // never matches a String pid.
            if (parentId.equals(pid)) {
                result.add(i);
                Object childId = ((DynamicObject) rows.get(i)).get("id");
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
        DynamicObject currentRow = (DynamicObject) rows.get(rowIndex);
        Object currentPid = currentRow.get("pid");

        // 校验同级有无重复字段名
        for (int i = 0; i < rows.size(); i++) {
            if (i == rowIndex) {
                continue;
            }
            DynamicObject other = (DynamicObject) rows.get(i);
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

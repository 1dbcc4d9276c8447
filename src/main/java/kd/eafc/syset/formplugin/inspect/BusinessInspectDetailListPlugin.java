/*
 * Removes seven inspection-detail columns from the list before its columns are created, and leaves
 * the rest in their original order.
 */
package kd.eafc.syset.formplugin.inspect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 检查方案明细列表插件
 */
public class BusinessInspectDetailListPlugin extends AbstractListPlugin {

    /**
     * Columns are matched by list field key. Base data columns match only by full path, such as
     * eafc_inspect_schema.number, so a column bound to another subfield of the same base data
     * stays. The filtered copy is set back as the whole column list.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> showColumns = new ArrayList<>(columns.size());
        for (IListColumn column : columns) {
            String fieldKey = column.getListFieldKey();
            if ("eafc_inspect_schema.number".equals(fieldKey)
                    || "eafc_inspect_schema.name".equals(fieldKey)
                    || "eafc_check_type".equals(fieldKey)
                    || "eafc_check_process".equals(fieldKey)
                    || "eafc_check_user.name".equals(fieldKey)
                    || "eafc_file_count".equals(fieldKey)
                    || "eafc_result".equals(fieldKey)) {
                continue;
            }
            showColumns.add(column);
        }
        args.setListColumns(showColumns);
    }


}

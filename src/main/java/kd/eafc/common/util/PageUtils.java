/*
 * Clears a list view's row selection and then reloads the list, in that order.
 */
package kd.eafc.common.util;

import kd.bos.list.IListView;

/**
 * 页面工具
 */
public class PageUtils {

    private PageUtils() {
    }

    /**
     * 清空选中行并刷新列表
     */
    public static void refreshList(IListView listView) {
        listView.clearSelection();
        listView.refresh();
    }
}

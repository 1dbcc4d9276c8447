package kd.eafc.syset.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 「连接器管理」容器表单插件。
 * <ul>
 *   <li>Tab 控件不绑定视图，通过 {@link ListShowParameter} 的 {@code OpenStyle} 指定 {@code targetKey}
 *       把动态加载的 List 绑定到指定 Tab</li>
 *   <li>每个 Tab 使用独立的 {@code pageId}（{@code 容器pageId}_{tabKey}），切换 Tab 时即使是同一
 *       目标表单 eafc_connector_manage 也能独立缓存与刷新</li>
 *   <li>通过 {@link ListFilterParameter} 按 {@code enable} 字段（0=离线 / 1=在线 / 2=配置中）
 *       预筛选列表</li>
 *   <li>首次加载默认展示「全部」Tab，不做预筛选</li>
 * </ul>
 */
public class ConnectorManageTabFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    /** 目标业务对象（eafc_connector_manage） */
    private static final String TARGET_BILL = "eafc_connector_manage";

    /** 目标实体上的状态字段（0=离线 / 1=在线 / 2=配置中） */
    private static final String STATUS_FIELD = "enable";

    /**
     * Tab 控件 Key —— 必须与容器卡片上的 Tab 控件 Key 一致。
     */
    protected String tabControlKey() {
        // Overridable so a card whose Tab control uses another key can change it; registerListener
        // and afterBindData both read it.
        return "tabap";
    }

    /** 首屏默认 Tab Key */
    private static final String DEFAULT_TAB = "all_tab";

    /** Tab Key 与状态码的映射 */
    private enum StatusTab {
        OFFLINE("offline_tab", "0"),
        ONLINE("online_tab", "1"),
        CONFIGURING("configuring_tab", "2");

        private final String tabKey;
        private final String status;

        StatusTab(String tabKey, String status) {
            this.tabKey = tabKey;
            this.status = status;
        }

        /**
         * Yields empty for DEFAULT_TAB or any key not listed here, so those tabs open the list
         * without a filter.
         */
        static Optional<String> statusOf(String tabKey) {
            return Arrays.stream(values())
                    .filter(t -> t.tabKey.equals(tabKey))
                    .map(t -> t.status)
                    .findFirst();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(tabControlKey());
        // If no control has this key, no listener is added and tab switches are ignored; only the
        // default list loads.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 主动激活首个 Tab，控件 Key 不匹配则静默跳过（openListForTab 单独保证 List 能被加载）
        Tab tab = getControl(tabControlKey());
        if (tab != null) {
            tab.activeTab(DEFAULT_TAB);
        }
        // Runs even when the Tab control is missing, so the default list is still shown.
        openListForTab(DEFAULT_TAB);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        openListForTab(e.getTabKey());
    }

    /**
     * 根据当前 Tab Key 打开（或刷新）对应 Tab 下的 List。
     * <p>
     * 通过 {@code OpenStyle#setTargetKey(tabKey)} 把动态加载的 List 绑定到指定 Tab；
     * pageId 按 {@code 容器pageId_tabKey} 构造以保证同一目标表单在不同 Tab 下相互独立。
     *
     * @param tabKey Tab 控件的当前 Tab Key（DEFAULT_TAB / offline_tab / online_tab / configuring_tab）
     */
    private void openListForTab(String tabKey) {
        // Example: container pageId "abc" and tab "online_tab" give "abc_online_tab". Each tab
        // gets its own child view, so the same target form can sit in several tabs without
        // clashing.
        String subPageId = getView().getPageId() + "_" + tabKey;

        IFormView opened = getView().getView(subPageId);
        // A tab opened before is refreshed in place instead of opening a second form; its filter
        // stays as set when it was first opened.
        if (opened != null) {
            // 同一 Tab 已打开过 -> 原地刷新
            opened.updateView();
            getView().sendFormAction(opened);
            return;
        }

        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(TARGET_BILL);
        lsp.setPageId(subPageId);
        lsp.setShowTitle(false);
        lsp.setLookUp(false);
        // 关键：指定绑定到哪个 Tab
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        // Target key must equal the tab key, or the list will not land inside that tab.
        lsp.getOpenStyle().setTargetKey(tabKey);

        // 状态 Tab 自动按枚举映射生成筛选；DEFAULT_TAB / 未识别 Tab 不做预筛选
        StatusTab.statusOf(tabKey)
                .map(this::filterByStatus)
                .ifPresent(lsp::setListFilterParameter);

        getView().showForm(lsp);
    }

    private ListFilterParameter filterByStatus(String status) {
        ListFilterParameter param = new ListFilterParameter();
        param.setFilter(new QFilter(STATUS_FIELD, "=", status));
        return param;
    }
}

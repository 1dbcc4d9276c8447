package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Stand-in for the host platform: a tab container; pages can be added and hidden at run time */
public class Tab extends Control {
    private final List<String> pages = new ArrayList<>();
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    public List<String> getPages() {
        return pages;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** shows a page without firing tabSelected (as the host does for a page activated by code) */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
        view.print("tab: " + key + "=" + tabKey);
    }

    /** a person selects a page: the page becomes current and the listeners get tabSelected */
    public void select(String tabKey) {
        if (!pages.isEmpty() && !pages.contains(tabKey)) {
            view.print("error: " + key + " has no page " + tabKey);
            return;
        }
        this.currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }

    /** adds pages built by {@code TabPageAp.createControl()} */
    public void addControls(List<Map<String, Object>> items) {
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> item : items) {
            String k = String.valueOf(item.get("key"));
            if (!pages.contains(k)) {
                pages.add(k);
            }
            view.addControl(k, new kd.bos.metadata.form.container.TabPageAp.Page(), item.get("name"));
            keys.add(k + "(" + item.get("name") + ")");
        }
        view.print("tabs added: " + key + " " + String.join(",", keys));
    }
}

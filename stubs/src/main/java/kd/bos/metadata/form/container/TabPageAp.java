package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** Stand-in for the host platform: metadata of a tab page added at run time */
public class TabPageAp {
    private String key;
    private LocaleString name;

    /** the control of a tab page */
    public static class Page extends Control {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** the page as the map {@code Tab.addControls} takes */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("type", "tabpage");
        m.put("name", name == null ? "" : name.toString());
        return m;
    }
}

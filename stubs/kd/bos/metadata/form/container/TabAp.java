// Stand-in, not the real class: only what this project calls, with plain defaults; a tab keeps its key and pages, and
// createControl gives them as the control's metadata (key, items: key and name of each page).
package kd.bos.metadata.form.container;

import java.util.Collection;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class TabAp {

    private Object key;

    private final java.util.List<kd.bos.metadata.form.ControlAp<?>> items = new java.util.ArrayList<>();

    public TabAp() {
    }

    public void setGrow(int value) {
    }

    public java.util.List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new java.util.LinkedHashMap<>();
        control.put("key", key);
        java.util.List<Map<String, Object>> pages = new java.util.ArrayList<>();
        for (kd.bos.metadata.form.ControlAp<?> item : items) {
            Map<String, Object> page = new java.util.LinkedHashMap<>();
            page.put("key", item.getKey());
            page.put("name", item.getName() == null ? null : item.getName().getLocaleValue());
            pages.add(page);
        }
        control.put("items", pages);
        return control;
    }

    public void setName(LocaleString localeString) {
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return key;
    }
}

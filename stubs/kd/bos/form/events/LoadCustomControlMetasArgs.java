// Stand-in, not the real class: only what this project calls; it keeps the show parameter and the items added.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs {

    private final Object source;
    private final List<Map<String, Object>> items = new java.util.ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        this.source = source;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public Object getSource() {
        return source;
    }

    public void setFormWidth(String formWidth) {
    }
}

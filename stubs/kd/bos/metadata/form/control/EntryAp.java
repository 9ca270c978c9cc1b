// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its key, and its control is
// the map of its id and (no) columns; its runtime control a container of its key with no field edits.
package kd.bos.metadata.form.control;

import java.util.List;
import java.util.Map;
import kd.bos.metadata.form.ControlAp;

public class EntryAp {

    private String key;

    public EntryAp() {
    }

    public Object getKey() {
        return key;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new java.util.HashMap<>();
        control.put("id", key);
        control.put("columns", new java.util.ArrayList<>());
        return control;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOrderAndFilter(int value) {
    }

    public void setShowSeq(boolean showSeq) {
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    private final List<ControlAp<?>> items = new java.util.ArrayList<>(); // its field aps (none added by the stand-in helpers)

    public Object buildRuntimeControl() {
        kd.bos.form.container.Container grid = new kd.bos.form.container.Container(); // its field edits: none built here
        grid.setKey(key);
        return grid;
    }

    public void setLock(String lock) {
    }

    public void setPageRow(int value) {
    }

    public void setSplitPage(boolean splitPage) {
    }

    public void setShowSelChexkbox(boolean showSelCheckbox) {
    }
}

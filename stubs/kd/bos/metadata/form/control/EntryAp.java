// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.control;

import java.util.List;
import java.util.Map;
import kd.bos.metadata.form.ControlAp;

public class EntryAp {

    public EntryAp() {
    }

    public Object getKey() {
        return null;
    }

    public Map<String, Object> createControl() {
        return null;
    }

    public void setKey(String key) {
    }

    public void setOrderAndFilter(int value) {
    }

    public void setShowSeq(boolean flag) {
    }

    public List<ControlAp<?>> getItems() {
        return null;
    }

    public Object buildRuntimeControl() {
        return null;
    }

    public void setLock(String string) {
    }

    public void setPageRow(int value) {
    }

    public void setSplitPage(boolean flag) {
    }

    public void setShowSelChexkbox(boolean flag) {
    }
}

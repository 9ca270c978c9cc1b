// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its items.
package kd.bos.metadata.form.control;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp {

    public EntryFieldGroupAp() {
    }

    public void setName(LocaleString name) {
    }

    public void setKey(String fieldKey) {
    }

    private final List<ControlAp<?>> items = new java.util.ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setId(String groupKey) {
    }

    public void setFreeze(boolean freeze) {
    }
}

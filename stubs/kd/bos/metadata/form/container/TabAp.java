// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.container;

import java.util.Collection;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class TabAp {

    public TabAp() {
    }

    public void setGrow(int value) {
    }

    public java.util.List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return null;
    }

    public Map<String, Object> createControl() {
        return null;
    }

    public void setName(LocaleString localeString) {
    }

    public void setKey(Object key) {
    }

    public Object getKey() {
        return null;
    }
}

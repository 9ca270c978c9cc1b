// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

import java.util.Map;

public class BgControlSchemeValueField {

    public BgControlSchemeValueField() {
    }

    public Map<kd.epm.eb.common.Pair<String, String>, String> getValueFields() {
        return null;
    }

    public void addFromControlProcess(Object object, String string, String string2) {
    }

    public String toJsonString() {
        return null;
    }

    public void loadFromJson(String json) {
    }
}

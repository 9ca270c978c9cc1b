// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

import java.util.Map;

public class BgItemMapping {

    public String getDim() {
        return null;
    }

    public Map<String, Map<String, String>> getOnlyEntry() {
        return null;
    }

    public Map<String, Map<String, String>> getChild() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebSpread.model;

import java.util.Set;

public class UserObject {

    public Object get(String key) {
        return null;
    }

    public Object getUserObject(String key) {
        return null;
    }

    public Set<java.util.Map.Entry<String, Object>> entrySet() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission;

import java.util.Map;

public class PermItem {

    public Map<String, Map<String, String>> getPermItemsMap() {
        return null;
    }
}

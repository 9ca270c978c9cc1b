// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.membPerm;

import java.util.Map;

public class DimMemberPermChecker {

    public boolean check(Map memberItemMap) {
        return false;
    }

    public boolean hasAllPerm() {
        return false;
    }
}

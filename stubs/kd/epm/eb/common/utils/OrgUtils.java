// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrgUtils {

    public static Collection<Map<String, Object>> queryOrgUnits(String string, QFBuilder builder) {
        return null;
    }

    public static Set<Long> getParentIds(String string, Long orgrange, boolean flag, Object object) {
        return null;
    }

    public static List<Map<String, Object>> queryChildren(String string, Object object, Long orgrange, boolean flag) {
        return null;
    }
}

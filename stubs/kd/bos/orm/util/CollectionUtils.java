// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.util;

import java.util.List;
import java.util.Set;

public class CollectionUtils {

    public static boolean containsAny(List templates, List _templates) {
        return false;
    }

    public static boolean isEmpty(Object children) {
        return false;
    }

    public static boolean containsAny(List accounts, Set existDataMembers) {
        return false;
    }
}

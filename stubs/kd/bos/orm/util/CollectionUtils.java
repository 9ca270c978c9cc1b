// Stand-in, not the real class: only what this project calls; isEmpty works (null or no elements), the rest are plain defaults.
package kd.bos.orm.util;

import java.util.List;
import java.util.Set;

public class CollectionUtils {

    public static boolean containsAny(List templates, List _templates) {
        return false;
    }

    public static boolean isEmpty(Object children) {
        return children == null || children instanceof java.util.Collection && ((java.util.Collection<?>) children).isEmpty()
                || children instanceof java.util.Map && ((java.util.Map<?, ?>) children).isEmpty();
    }

    public static boolean containsAny(List accounts, Set existDataMembers) {
        return false;
    }
}

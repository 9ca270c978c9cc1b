// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Set;

public class GenCopyUtils {

    public static Object generateCopy(String original, Set nameSet, int maxLength) {
        return null;
    }
}

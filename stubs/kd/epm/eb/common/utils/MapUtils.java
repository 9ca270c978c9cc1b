// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Map;

public class MapUtils {

    public static Map<String, Integer> sortByValueAsc(Map levelMap) {
        return null;
    }

    public static void mergeMap(Map map, Map unionMap) {
    }
}

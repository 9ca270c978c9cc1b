// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageUtil {

    public static List<Map<String, Set<String>>> getPageByOrg(Map optRange, int customShrekPage) {
        return null;
    }

    public static Iterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map optRange, Object customShrekCartPage) {
        return null;
    }
}

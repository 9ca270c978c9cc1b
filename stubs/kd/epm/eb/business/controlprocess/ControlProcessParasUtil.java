// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.controlprocess;

import java.util.List;
import java.util.Map;

public class ControlProcessParasUtil {

    public static Map<Long, Map<String, List<ParaInfo>>> getRegBillsFromCache(Object pageCache) {
        return null;
    }
}

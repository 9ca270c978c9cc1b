// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.service;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Dataset;

public class ShrekExecuteServiceHelper {

    public static Map<String, Set<String>> analyzeRange(Object modelobj, Dataset dataset, Object object, Map executeMap) {
        return null;
    }
}

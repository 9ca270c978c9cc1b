// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.datalock;

import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class DataLockUtils {

    public static List<String> getPeriods(IModelCacheHelper modelCache, boolean flag) {
        return null;
    }
}

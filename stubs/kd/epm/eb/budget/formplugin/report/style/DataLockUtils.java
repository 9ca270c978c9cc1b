// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.budget.formplugin.report.style;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.datalock.DataLockEntry;
import kd.epm.eb.common.lazytree.datalock.EntityTree;
import kd.epm.eb.common.lazytree.datalock.PeriodEnable;

public class DataLockUtils {

    public static List<DataLockEntry> getNeedSaveList(EntityTree treeRoot, IModelCacheHelper modelCache) {
        return null;
    }

    public static List<PeriodEnable> getDefaultPeriodEnables(List members) {
        return null;
    }

    public static EntityTree buildPageTree(Long modelId, Map dataLockData, Object qFilter, Object object, boolean flag) {
        return null;
    }

    public static Map<String, Set<String>> getPeriodMapping(IModelCacheHelper modelCache) {
        return null;
    }

    public static Map<String, String> getPeriod2ParentMapping(IModelCacheHelper modelCache) {
        return null;
    }

    public static List<String> getPeriods(IModelCacheHelper modelCache, boolean flag) {
        return null;
    }

    public static Object getPeriodEnables(DynamicObject currRow, List periods) {
        return null;
    }
}

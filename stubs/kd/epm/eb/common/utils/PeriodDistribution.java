// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;

public class PeriodDistribution {

    public static class PeriodDistributionUtils {

        public static void checkDimRelation(List cells, IModelCacheHelper modelCache, Long bizModelId, Long currPeriod, Map dimRelMap, List dimRelList) {
        }

        public static PeriodDisPageDomain filterDetailMember(List cells, Map dimensionView, Long datasetID, IModelCacheHelper modelCache) {
            return null;
        }

        public static Object getSubMenus() {
            return null;
        }
    }
}

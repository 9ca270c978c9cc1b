// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.entity.DecDimension;

public class DecDimensionUtil {

    public static Long getDatasetId(IModelCacheHelper modelCache, Map memberMap) {
        return null;
    }

    public static List<DecDimension> getDecDimensionListFromSrc(IModelCacheHelper modelCacheContext, String srcdimensionjson, String viewJson, DynamicObject scheme) {
        return null;
    }

    public static void setDecDimension(DynamicObject log, DecDimension thisDecDimension) {
    }

    public static String setThisDecDimension(String newDecdimensionjson, DecDimension thisDecDimension) {
        return null;
    }

    public static DecDimension getPreviousDecDimen(DecDimension thisDecDimension, List decDimensions) {
        return null;
    }
}

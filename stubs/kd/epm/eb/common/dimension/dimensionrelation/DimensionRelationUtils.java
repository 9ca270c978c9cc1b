// Stand-in, not the real class: only what this project calls, with plain defaults; getRelationDimension reads the scheme's dimension rows.
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.excel.CellDropdown;
import org.apache.commons.lang3.tuple.Pair;

public class DimensionRelationUtils {

    public static boolean isValidRelation(IModelCacheHelper modelCache, Long bizModelId, Long periodId, Map dimMemberMap, Map dimRelationMap, List dimRelationList) {
        return false;
    }

    public static void mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber, Set relationMembers) {
    }

    public static Set<Long> getRelationMemId(IModelCacheHelper modelCacheHelper, Long bizModelId, String dimNumber, Long periodId, Map pageDimMemberMap, Map dimRelationMap, List dimRelationList) {
        return null;
    }

    public static Set<String> getRelationMemNum(IModelCacheHelper modelCache, Long bizModelId, String dimNumber, Long periodId, Map dimMemberNumberMap, Map dimRelationMap, List dimRelationList) {
        return null;
    }

    public static List<Long> getRelationList(Long modelId, Object object) {
        return null;
    }

    public static Map<String, Set<String>> getRelationMap(Long modelId, Object object, Object dimRelationList) {
        return null;
    }

    public static Set<String> getRelationMemNum(IModelCacheHelper modelCache, long value, String dim, long value2, Map dimMemberMap, Map dimRelationMap, List dimRelationList) {
        return null;
    }

    public static boolean isDimPropertyNotSameType(Long modelId, Long bizModelId, List relationIds) {
        return false;
    }

    public static boolean isDimRepeat(Long modelId, Long bizModelId, List relationIds) {
        return false;
    }

    public static boolean isCircle(Long modelId, Long bizModelId, List relationIds) {
        return false;
    }

    public static Map<Long, PropertyInfo> getPropertyInfoMap(List data, DimRelation curRelation) {
        return null;
    }

    public static Pair<List<String[]>, List<CellDropdown>> getHeadDataInfo(String schemeId) {
        return null;
    }

    public static int getMaxSeq(Long relationId) {
        return 0;
    }

    /** The dimension rows of the relation scheme: its entry's dimension number and dimension property (0 for none, as a query gives it). */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getRelationDimension(String schemeId) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query("epm_dimensionrelation",
                "entryentity.dimension.number,entryentity.dimproperty", new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(schemeId)).toArray());
        rows.stream().filter(row -> row.get("entryentity.dimproperty") == null).forEach(row -> row.set("entryentity.dimproperty", 0L));
        return rows;
    }

    public static boolean isDimPropertyNotSameType(Long modelId, long businessmodelId, List relationIds) {
        return false;
    }

    public static boolean isDimRepeat(Long modelId, long businessmodelId, List relationIds) {
        return false;
    }

    public static boolean isCircle(Long modelId, long businessmodelId, List relationIds) {
        return false;
    }

    public static class VALID_PROP_RANGE {

        public static Boolean contains(PropRangeEnum propRange) {
            return null;
        }
    }

    public static class VALID_RANGE {

        public static Boolean contains(RangeEnum range) {
            return null;
        }
    }
}

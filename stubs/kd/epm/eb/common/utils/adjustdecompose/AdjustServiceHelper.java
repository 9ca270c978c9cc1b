// Stand-in, not the real class: only what this project calls, with plain defaults; getAdjustQfilter filters the adjust
// records (eb_decomposeadjust) on model, business model, data set and the page members in their member json;
// getAdjustMemberMap gives those records' member maps by hash code; getDimViewMap reads a view JSON's map (dimension →
// view id), toJsonString writes a member map as JSON.
package kd.epm.eb.common.utils.adjustdecompose;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeQueryVO;
import kd.epm.eb.common.decompose.entity.AdjustParam;

public class AdjustServiceHelper {

    public static int DECIMAL_LEN;

    public static QFilter getAdjustQfilter(IModelCacheHelper modelCache, Long businessModelId, Long dataset, List list, Map dimensionViews, Object object, Boolean isShowAll, Long processId) {
        // the adjust records (eb_decomposeadjust) of the model, business model and data set whose member json has the page members
        QFilter filter = new QFilter("model", "=", modelCache.getModelobj().getId()).and("businessmodel", "=", businessModelId).and("dataset", "=", dataset);
        for (Object pageMembers : list) {
            if (pageMembers instanceof Map) {
                for (Object e : ((Map<?, ?>) pageMembers).entrySet()) {
                    filter.and("dimensionjson", "like", "%\"" + ((Map.Entry<?, ?>) e).getKey() + "\":\"" + ((Map.Entry<?, ?>) e).getValue() + "\"%");
                }
            }
        }
        return filter;
    }

    public static Set<Map<String, String>> getAdjustMemberSet(IModelCacheHelper modelcache, Object busModelid, Object datasetid, List list, Object dimemsionViews, Object object, Boolean isShowAll, Object processId) {
        return null;
    }

    public static DynamicObject recentRejectRecord(Object processId) {
        return null;
    }

    public static DynamicObjectCollection queryAdjustDecomposeRecordList(AdjustDecomposeQueryVO queryVO) {
        return null;
    }

    public static boolean isNumberMetric(String datatype) {
        return false;
    }

    public static void deleteAdjustDecomposeDetail(long detailId) {
    }

    public static Object getMemberId(Object number, Map memberMap, IModelCacheHelper modelCacheHelper, Map viewMap) {
        return null;
    }

    public static Map<String, Long> getDimViewMap(Map viewMap) {
        Map<String, Long> dimViewMap = new java.util.HashMap<>();
        if (viewMap != null) {
            viewMap.forEach((k, v) -> dimViewMap.put(String.valueOf(k), v == null ? null : Long.valueOf(v.toString())));
        }
        return dimViewMap;
    }

    public static void saveAdjustDecomposeRecord(List adjustDecomposeRecordList) {
    }

    public static Object removeCustomDimNoneMember(Map memberMap, Object modelCacheHelper) {
        return null;
    }

    public static boolean hasRelationShip(Object modelId, List selectedDimensions, Object dimensionView) {
        return false;
    }

    public static void refreshBtnUnitStyle(int value, Object view, String string) {
    }

    public static DynamicObjectCollection queryAdjustDecomposeRecordList(AdjustDecomposeQueryVO queryVO, List selectedDimensions) {
        return null;
    }

    public static String getMetricDataType(Map memberMap, Dimension metricDimension) {
        return null;
    }

    public static Object getValueFromDetail(DynamicObject record, String metricDataType, String string) {
        return null;
    }

    public static boolean isNumber(Object dataEntityString, String unit, boolean needRecalc) {
        return false;
    }

    public static int checkDecimalLen(String dataEntityString, String unit, boolean needRecalc) {
        return 0;
    }

    public static Object toJsonString(Map srcdimensionMap) {
        return com.alibaba.fastjson.JSON.toJSONString(srcdimensionMap);
    }

    /** The member maps (member json) of the adjust records that getAdjustQfilter finds for the members, by their hash code. */
    public static Map<Integer, Set<Map<String, String>>> getAdjustMemberMap(IModelCacheHelper modelCacheHelper, Long bizModelId, long dataSetId, Object dimMembers, Object viewsByBusModel) {
        Map<Integer, Set<Map<String, String>>> found = new java.util.HashMap<>();
        QFilter filter = getAdjustQfilter(modelCacheHelper, bizModelId, dataSetId, java.util.Collections.singletonList(dimMembers), null, null, null, null);
        for (DynamicObject record : kd.bos.runner.Store.find("eb_decomposeadjust", filter, null, 0)) {
            Map<String, String> members = com.alibaba.fastjson.JSON.parseObject(record.getString("dimensionjson"), Map.class);
            found.computeIfAbsent(members.hashCode(), k -> new java.util.HashSet<>()).add(members);
        }
        return found;
    }

    public static Map<Integer, Set<Map<String, String>>> getAdjustMemberMap(IModelCacheHelper modelCacheHelper, long busModelId, long datasetId, Map memberMap, Object dimemsionViews) {
        return getAdjustMemberMap(modelCacheHelper, Long.valueOf(busModelId), datasetId, (Object) memberMap, dimemsionViews);
    }

    public static Set<Map<String, String>> getAdjustMemberSet(Object orCreate, Long busmodelId, long value, List memberMapList, Map dimViewMap, int[] ints, boolean flag, long value2) {
        return null;
    }

    public static Map<String, String> mapSort(Object dimMap) {
        return null;
    }

    public static String loadUpperDimenMd5LockKey(Long modelId, Map dimMemMap, Map dimViewMap) {
        return null;
    }

    public static void canAdjust(IModelCacheHelper modelCacheHelper, Object bizModelId, Object datasetId, Map dimViewMap, Map dimenData, AdjustParam adjustParam, Object reportProcessId) {
    }

    public static void checkMetric(IModelCacheHelper modelCacheHelper, Map dimenData, AdjustParam adjustParam) {
    }
}

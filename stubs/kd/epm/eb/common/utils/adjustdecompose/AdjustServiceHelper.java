// Stand-in, not the real class: only what this project calls, with plain defaults; getAdjustQfilter filters the adjust
// records (eb_decomposeadjust) on model, business model, data set and the page members in their member json;
// getAdjustMemberMap gives those records' member maps by hash code, getAdjustMemberSet those holding given member maps; getDimViewMap reads a view JSON's map (dimension →
// view id), toJsonString writes a member map as JSON, mapSort sorts a map by key; queryAdjustDecomposeRecordList gives the
// records' details of selected member maps, getMetricDataType / isNumberMetric / getValueFromDetail read a metric's type and
// a detail's figures, removeCustomDimNoneMember drops the user-defined dimensions' none members, isNumber / checkDecimalLen
// check an entered figure; saveAdjustDecomposeRecord stores records and their details; loadUpperDimenMd5LockKey gives the lock key of a model's member combination.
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

    public static int DECIMAL_LEN = 6; // decimals of a figure in yuan

    public static QFilter getAdjustQfilter(IModelCacheHelper modelCache, Long businessModelId, Long dataset, List pageMembersList, Map dimensionViews, Object statuses, Boolean isShowAll, Long processId) {
        // the adjust records (eb_decomposeadjust) of the model, business model and data set whose member json has the page members
        QFilter filter = new QFilter("model", "=", modelCache.getModelobj().getId()).and("businessmodel", "=", businessModelId).and("dataset", "=", dataset);
        for (Object pageMembers : pageMembersList) {
            if (pageMembers instanceof Map) {
                for (Object e : ((Map<?, ?>) pageMembers).entrySet()) {
                    filter.and("dimensionjson", "like", "%\"" + ((Map.Entry<?, ?>) e).getKey() + "\":\"" + ((Map.Entry<?, ?>) e).getValue() + "\"%");
                }
            }
        }
        return filter;
    }

    /** The member maps of the adjust records of the business model (and data set, unless 0) that hold one of the member maps of
     *  the list, those with a sub-row in one of the statuses when statuses (int[]) are given. */
    public static Set<Map<String, String>> getAdjustMemberSet(IModelCacheHelper modelcache, Object busModelid, Object datasetid, List memberMapList, Object dimemsionViews, Object statuses, Boolean isShowAll, Object processId) {
        Set<Map<String, String>> found = new java.util.LinkedHashSet<>();
        for (Object members : memberMapList) {
            QFilter filter = new QFilter("model", "=", modelcache.getModelobj().getId()).and("businessmodel", "=", busModelid);
            if (datasetid != null && ((Number) datasetid).longValue() != 0L) {
                filter.and("dataset", "=", datasetid);
            }
            for (Object e : ((Map<?, ?>) members).entrySet()) {
                filter.and("dimensionjson", "like", "%\"" + ((Map.Entry<?, ?>) e).getKey() + "\":\"" + ((Map.Entry<?, ?>) e).getValue() + "\"%");
            }
            for (DynamicObject record : kd.bos.runner.Store.find("eb_decomposeadjust", filter, null, 0)) {
                boolean inStatus = !(statuses instanceof int[]) || record.getDynamicObjectCollection("eb_decomposeadjustsub").stream()
                        .anyMatch(sub -> java.util.Arrays.stream((int[]) statuses).anyMatch(st -> st == sub.getInt("status")));
                if (inStatus) {
                    found.add(com.alibaba.fastjson.JSON.parseObject(record.getString("dimensionjson"), Map.class));
                }
            }
        }
        return found;
    }

    public static DynamicObject recentRejectRecord(Object processId) {
        return null;
    }

    public static DynamicObjectCollection queryAdjustDecomposeRecordList(AdjustDecomposeQueryVO queryVO) {
        return null;
    }

    /** A currency, rate or non-monetary metric holds numbers. */
    public static boolean isNumberMetric(String datatype) {
        return kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)
                || kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.RATE.getIndex().equals(datatype)
                || kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype);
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

    /** Saves each record as the adjust record (eb_decomposeadjust) of its model, business model, data set and member map, its
     *  details as rows of eb_decomposeadjustsub (a detail with an id updates that row) with the fields set on them. */
    public static void saveAdjustDecomposeRecord(List adjustDecomposeRecordList) {
        for (Object o : adjustDecomposeRecordList) {
            Map<String, Object> record = ((kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord) o).getValues();
            QFilter filter = new QFilter("model", "=", record.get("modelId")).and("businessmodel", "=", record.get("businessModelId")).and("dataset", "=", record.get("dataSetId"));
            DynamicObject adjust = kd.bos.runner.Store.find("eb_decomposeadjust", filter, null, 0).stream()
                    .filter(a -> record.get("memberMap").equals(com.alibaba.fastjson.JSON.parseObject(a.getString("dimensionjson"), Map.class))).findFirst().orElse(null);
            if (adjust == null) {
                adjust = kd.bos.runner.Store.newObject("eb_decomposeadjust");
                adjust.set("model", record.get("modelId"));
                adjust.set("businessmodel", record.get("businessModelId"));
                adjust.set("dataset", record.get("dataSetId"));
                adjust.set("dimensionjson", com.alibaba.fastjson.JSON.toJSONString(record.get("memberMap")));
            }
            for (Object d : (List<?>) record.get("details")) {
                Map<String, Object> detail = ((kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail) d).getValues();
                adjust.set("viewjson", com.alibaba.fastjson.JSON.toJSONString(detail.get("viewMap")));
                DynamicObject row = adjust.getDynamicObjectCollection("eb_decomposeadjustsub").stream()
                        .filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(detail.get("id")))).findFirst().orElse(null);
                if (row == null) {
                    row = adjust.getDynamicObjectCollection("eb_decomposeadjustsub").addNew();
                    row.set("id", kd.bos.runner.Store.newId());
                }
                for (Map.Entry<String, Object> e : detail.entrySet()) {
                    if (!e.getKey().equals("id") && !e.getKey().equals("viewMap")) {
                        row.set(e.getKey().toLowerCase(), e.getValue());
                    }
                }
            }
            kd.bos.runner.Store.save(adjust);
        }
    }

    /** The member map without the user-defined dimensions' none members. */
    public static Object removeCustomDimNoneMember(Map memberMap, Object modelCacheHelper) {
        Map<String, String> members = new java.util.HashMap<>((Map<String, String>) memberMap);
        for (Dimension dimension : ((IModelCacheHelper) modelCacheHelper).getDimensionList()) {
            if (!dimension.isPreset() && dimension.getNoneNumber().equals(members.get(dimension.getNumber()))) {
                members.remove(dimension.getNumber());
            }
        }
        return members;
    }

    public static boolean hasRelationShip(Object modelId, List selectedDimensions, Object dimensionView) {
        return false;
    }

    public static void refreshBtnUnitStyle(int unit, Object view, String btnKey) {
    }

    /** The adjust records (eb_decomposeadjust) of the query's model, business model and data set whose member json is one of
     *  the selected member maps, a row per detail (of the query's detail type, if it names one): the record's member and view
     *  json with the detail's fields and its id as entryid. */
    public static DynamicObjectCollection queryAdjustDecomposeRecordList(AdjustDecomposeQueryVO queryVO, List selectedDimensions) {
        Map<String, Object> record = queryVO.getAdjustDecomposeRecord().getValues();
        Object type = queryVO.getAdjustDecomposeDetail() == null ? null : queryVO.getAdjustDecomposeDetail().getValues().get("type");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        QFilter filter = new QFilter("model", "=", record.get("modelId")).and("businessmodel", "=", record.get("businessModelId")).and("dataset", "=", record.get("dataSetId"));
        for (DynamicObject adjust : kd.bos.runner.Store.find("eb_decomposeadjust", filter, null, 0)) {
            Map<String, String> members = com.alibaba.fastjson.JSON.parseObject(adjust.getString("dimensionjson"), Map.class);
            if (selectedDimensions != null && selectedDimensions.stream().noneMatch(members::equals)) {
                continue;
            }
            for (DynamicObject detail : adjust.getDynamicObjectCollection("eb_decomposeadjustsub")) {
                if (type != null && detail.get("type") != null && !String.valueOf(type).equals(detail.getString("type"))) {
                    continue;
                }
                DynamicObject row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("eb_decomposeadjust"));
                detail.getValues().forEach(row::set);
                row.set("dimensionjson", adjust.getString("dimensionjson"));
                row.set("viewjson", adjust.getString("viewjson"));
                row.set("entryid", detail.getPkValue());
                rows.add(row);
            }
        }
        return rows;
    }

    /** The data type of the member map's metric (MetricDataTypeEnum's index). */
    public static String getMetricDataType(Map memberMap, Dimension metricDimension) {
        kd.epm.eb.common.cache.impl.Member metric = metricDimension == null ? null : metricDimension.getMember(memberMap.get("Metric"));
        return metric == null ? null : metric.getDatatype();
    }

    /** The detail's figure (a number metric's as a BigDecimal). */
    public static Object getValueFromDetail(DynamicObject record, String metricDataType, String fieldKey) {
        Object value = record.get(fieldKey);
        return isNumberMetric(metricDataType) ? (value == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(String.valueOf(value))) : value;
    }

    /** A number (grouping commas allowed) whose value in yuan (times 10^unit where it is recalculated) has at most 13 integer
     *  digits and DECIMAL_LEN decimals. */
    public static boolean isNumber(Object dataEntityString, String unit, boolean needRecalc) {
        java.math.BigDecimal value = inYuan(dataEntityString, unit, needRecalc);
        return value != null && value.precision() - value.scale() <= 13 && Math.max(value.scale(), 0) <= DECIMAL_LEN;
    }

    /** The decimals of the number in yuan (0 for no number). */
    public static int checkDecimalLen(String dataEntityString, String unit, boolean needRecalc) {
        java.math.BigDecimal value = inYuan(dataEntityString, unit, needRecalc);
        return value == null ? 0 : Math.max(value.scale(), 0);
    }

    private static java.math.BigDecimal inYuan(Object text, String unit, boolean needRecalc) {
        try {
            java.math.BigDecimal value = new java.math.BigDecimal(String.valueOf(text).replace(",", ""));
            return (needRecalc ? value.multiply(java.math.BigDecimal.TEN.pow(Integer.parseInt(unit))) : value).stripTrailingZeros();
        } catch (RuntimeException e) {
            return null;
        }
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

    public static Set<Map<String, String>> getAdjustMemberSet(Object modelCache, Long busmodelId, long datasetId, List memberMapList, Map dimViewMap, int[] statuses, boolean isShowAll, long processId) {
        return getAdjustMemberSet((IModelCacheHelper) modelCache, busmodelId, (Object) datasetId, memberMapList, dimViewMap, statuses, isShowAll, processId);
    }

    /** The map's entries sorted by key. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> mapSort(Object dimMap) {
        return dimMap == null ? null : new java.util.TreeMap<>((Map<String, String>) dimMap);
    }

    public static String loadUpperDimenMd5LockKey(Long modelId, Map dimMemMap, Map dimViewMap) {
        // the lock key of the model's member combination, written out plainly (not hashed) so a data file can name a held lock
        return "eb_adjust:" + modelId + ":" + new java.util.TreeMap<Object, Object>(dimMemMap);
    }

    public static void canAdjust(IModelCacheHelper modelCacheHelper, Object bizModelId, Object datasetId, Map dimViewMap, Map dimenData, AdjustParam adjustParam, Object reportProcessId) {
    }

    public static void checkMetric(IModelCacheHelper modelCacheHelper, Map dimenData, AdjustParam adjustParam) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; mergeNotLeafMember adds the members' ancestors in the view; getRelationDimension reads the scheme's dimension rows,
// getHeadDataInfo gives the head row of its member-relation workbook (no dropdowns), getMaxSeq its member relations' highest dseq,
// getPropertyInfoMap the property values the relations hold; isDimPropertyNotSameType, isDimRepeat and isCircle check the given schemes
// of the model (their dimension rows; a business-model scheme given alone with its business model's other enabled ones) against each other; VALID_RANGE and VALID_PROP_RANGE are the ranges the member grid offers;
// getRelationList, getRelationMap, getRelationMemNum/Id and isValidRelation answer from the schemes and their member relations (epm_dimmemberrelation).
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.excel.CellDropdown;
import org.apache.commons.lang3.tuple.Pair;

public class DimensionRelationUtils {

    /** True where each given member (dimension number to member number) of a related dimension is among those its schemes allow beside the others (getRelationMemNum); where no scheme's rows cover a dimension, true. */
    public static boolean isValidRelation(IModelCacheHelper modelCache, Long bizModelId, Long periodId, Map dimMemberMap, Map dimRelationMap, List dimRelationList) {
        for (Object dim : dimMemberMap.keySet()) {
            Set<String> allowed = dimRelationMap == null || !dimRelationMap.containsKey(dim) ? null : allowed(modelCache, (String) dim, periodId, dimMemberMap, dimRelationList);
            if (allowed != null && !allowed.contains(dimMemberMap.get(dim))) {
                return false;
            }
        }
        return true;
    }

    /** Adds to the members (numbers) their ancestors in the view (the view's own tree where it has members). */
    public static void mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber, Set relationMembers) {
        for (Object number : new ArrayList<>(relationMembers)) {
            modelCache.getMember(dimNumber, viewId, number, RangeEnum.ONLY.getIndex()).forEach(m -> modelCache.getParents(viewId, m, false).forEach(p -> relationMembers.add(p.getNumber())));
        }
    }

    /** The ids of the members getRelationMemNum gives. */
    public static Set<Long> getRelationMemId(IModelCacheHelper modelCacheHelper, Long bizModelId, String dimNumber, Long periodId, Map pageDimMemberMap, Map dimRelationMap, List dimRelationList) {
        return getRelationMemNum(modelCacheHelper, bizModelId, dimNumber, periodId, pageDimMemberMap, dimRelationMap, dimRelationList).stream()
                .map(number -> modelCacheHelper.getMember(dimNumber, null, number).getId()).collect(Collectors.toSet());
    }

    /** The members (numbers) of the dimension that the given schemes allow beside the given members (dimension number to member number); none where no scheme's rows cover it. */
    public static Set<String> getRelationMemNum(IModelCacheHelper modelCache, Long bizModelId, String dimNumber, Long periodId, Map dimMemberNumberMap, Map dimRelationMap, List dimRelationList) {
        Set<String> allowed = allowed(modelCache, dimNumber, periodId, dimMemberNumberMap, dimRelationList);
        return allowed == null ? new HashSet<>() : allowed;
    }

    /** The model's enabled schemes of business-model scope (those of the business model, where one is given). */
    public static List<Long> getRelationList(Long modelId, Object bizModel) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("enable", "=", true)).and(new QFilter("affectrange", "=", DimRelationScope.BIZMODEL.getIndex()));
        Long bizModelId = kd.epm.eb.common.utils.IDUtils.toLong(bizModel);
        if (bizModelId != null && bizModelId != 0L) {
            filter.and(new QFilter("businessmodel.fbasedataid", "=", bizModelId));
        }
        return QueryServiceHelper.query("epm_dimensionrelation", "id", filter.toArray()).stream().map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
    }

    /** Each dimension number of the given schemes mapped to those of the dimensions it shares a scheme with. */
    public static Map<String, Set<String>> getRelationMap(Long modelId, Object bizModelId, Object dimRelationList) {
        Map<String, Set<String>> map = new HashMap<>();
        for (DimRelation scheme : relations(modelId, (List) dimRelationList)) {
            Set<String> dims = scheme.getDimMap().values().stream().map(DimRelationEntry::getDimNumber).collect(Collectors.toSet());
            dims.forEach(dim -> dims.stream().filter(other -> !other.equals(dim)).forEach(map.computeIfAbsent(dim, k -> new HashSet<>())::add));
        }
        return map;
    }

    public static Set<String> getRelationMemNum(IModelCacheHelper modelCache, long bizModelId, String dim, long periodId, Map dimMemberMap, Map dimRelationMap, List dimRelationList) {
        return getRelationMemNum(modelCache, Long.valueOf(bizModelId), dim, Long.valueOf(periodId), dimMemberMap, dimRelationMap, dimRelationList);
    }

    /**
     * The members (numbers) of the dimension that the given schemes allow for the period (0: any) beside the given members: per scheme
     * holding the dimension, what its enabled rows hold there where their other columns hold the given members; each scheme's answer
     * taken together; null where no scheme with rows holds the dimension.
     */
    private static Set<String> allowed(IModelCacheHelper modelCache, String dim, Long periodId, Map given, List relationIds) {
        Set<String> allowed = null;
        for (DimRelation scheme : relations(modelCache.getModelobj().getId(), relationIds)) {
            String key = scheme.getDimMap().keySet().stream().filter(k -> dim.equals(scheme.getDimMap().get(k).getDimNumber())).findFirst().orElse(null);
            List<DynamicObject> rows = Arrays.stream(BusinessDataServiceHelper.load("epm_dimmemberrelation", "id", new QFilter("relationid", "=", scheme.getRelationId()).toArray()))
                    .filter(row -> row.getBoolean("status") && inPeriod(modelCache, row, periodId)).collect(Collectors.toList());
            if (key == null || rows.isEmpty()) {
                continue;
            }
            Set<String> found = new HashSet<>();
            rows.stream().filter(row -> scheme.getDimMap().entrySet().stream().allMatch(e -> e.getKey().equals(key) || !given.containsKey(e.getValue().getDimNumber())
                    || members(modelCache, e.getValue(), row, e.getKey()).contains(given.get(e.getValue().getDimNumber()))))
                    .forEach(row -> found.addAll(members(modelCache, scheme.getDimMap().get(key), row, key)));
            if (allowed == null) {
                allowed = found;
            } else {
                allowed.retainAll(found);
            }
        }
        return allowed;
    }

    /** The members (numbers) a member relation holds in a scheme's column: the member with those of its range, or the members holding the property value (of its range: leaves, the others, all). */
    private static Set<String> members(IModelCacheHelper modelCache, DimRelationEntry dim, DynamicObject row, String key) {
        String range = row.getString(key + "range");
        if (dim.getPropertyId() != 0L) {
            PropRangeEnum propRange = PropRangeEnum.getRangeByVal(range);
            return MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId()).getMembersByPropValues(dim.getDimensionId(), dim.getViewIds().isEmpty() ? null : dim.getViewIds().get(0), row.getLong(key))
                    .stream().filter(m -> propRange == PropRangeEnum.PROP_ALL || m.isLeaf() == (propRange == PropRangeEnum.PROP_DETAIL)).map(Member::getNumber).collect(Collectors.toSet());
        }
        Member member = modelCache.getMember(dim.getDimNumber(), null, row.getLong(key));
        return member == null ? new HashSet<>() : modelCache.getMemberSort(dim.getDimNumber(), null, member.getNumber(), range).stream().map(Member::getNumber).collect(Collectors.toSet());
    }

    /** True where the member relation holds in the period: none given, or from its start period (none: any) to its end period (none: any), in the budget period's member order. */
    private static boolean inPeriod(IModelCacheHelper modelCache, DynamicObject row, Long periodId) {
        if (periodId == null || periodId == 0L) {
            return true;
        }
        List<Long> order = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMembers().stream().map(Member::getId).collect(Collectors.toList());
        int at = order.indexOf(periodId);
        int start = order.indexOf(row.getLong("startperiod"));
        int end = order.indexOf(row.getLong("endperiod"));
        return (start < 0 || at >= start) && (end < 0 || at <= end);
    }

    /** The given schemes of the model, as DimRelation (none where no ids are given). */
    private static List<DimRelation> relations(Long modelId, List relationIds) {
        return relationIds == null ? new ArrayList<>() : Arrays.stream(BusinessDataServiceHelper.load("epm_dimensionrelation", "id,affectrange,entryentity.dimension,entryentity.dimproperty,entryentity.dimviews",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("id", "in", relationIds)})).map(scheme -> new DimRelation(modelId, scheme)).collect(Collectors.toList());
    }

    /** True where, among the given schemes, a dimension with the same views is set by member in one row and by property in another. */
    public static boolean isDimPropertyNotSameType(Long modelId, Long bizModelId, List relationIds) {
        Map<String, Set<Boolean>> ways = new HashMap<>();
        for (DynamicObject scheme : schemes(modelId, bizModelId, relationIds)) {
            dimRows(scheme).forEach(row -> ways.computeIfAbsent(dimView(row), k -> new HashSet<>()).add(row.getDynamicObject("dimproperty") != null));
        }
        return ways.values().stream().anyMatch(way -> way.size() > 1);
    }

    /** True where two of the given schemes share two or more dimensions with the same views. */
    public static boolean isDimRepeat(Long modelId, Long bizModelId, List relationIds) {
        List<Set<String>> dimViews = Arrays.stream(schemes(modelId, bizModelId, relationIds))
                .map(scheme -> dimRows(scheme).stream().map(DimensionRelationUtils::dimView).collect(Collectors.toSet())).collect(Collectors.toList());
        for (int i = 0; i < dimViews.size(); i++) {
            for (int j = i + 1; j < dimViews.size(); j++) {
                Set<String> shared = new HashSet<>(dimViews.get(i));
                shared.retainAll(dimViews.get(j));
                if (shared.size() >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True where the given schemes' dimensions depend on each other in a circle (in a scheme each dimension row depends on the row before it). */
    public static boolean isCircle(Long modelId, Long bizModelId, List relationIds) {
        Map<Long, Set<Long>> next = new HashMap<>();
        for (DynamicObject scheme : schemes(modelId, bizModelId, relationIds)) {
            List<DynamicObject> rows = dimRows(scheme);
            for (int i = 1; i < rows.size(); i++) {
                next.computeIfAbsent(rows.get(i - 1).getDynamicObject("dimension").getLong("id"), k -> new HashSet<>())
                        .add(rows.get(i).getDynamicObject("dimension").getLong("id"));
            }
        }
        for (Long start : next.keySet()) {
            Deque<Long> todo = new ArrayDeque<>(next.get(start));
            Set<Long> seen = new HashSet<>();
            while (!todo.isEmpty()) {
                Long dim = todo.pop();
                if (dim.equals(start)) {
                    return true;
                }
                if (seen.add(dim)) {
                    todo.addAll(next.getOrDefault(dim, new HashSet<>()));
                }
            }
        }
        return false;
    }

    /**
     * The given schemes of the model (each once; ids that are none, as a new scheme's 0, left out); a scheme of business-model scope given alone
     * where no relation template (with schemes) uses the business model with the business model's other enabled schemes of that scope (getRelationList).
     */
    private static DynamicObject[] schemes(Long modelId, Long bizModelId, List relationIds) {
        List<Object> ids = new ArrayList<>(relationIds);
        if (relationIds.size() == 1 && QueryServiceHelper.exists("epm_dimensionrelation", new QFilter("id", "=", relationIds.get(0))
                .and(new QFilter("affectrange", "=", DimRelationScope.BIZMODEL.getIndex())).toArray()) && Arrays.stream(BusinessDataServiceHelper.load("eb_templateentity", "id,dimrelationinfo2", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("dataset.businessmodel", "=", bizModelId), new QFilter("isrelation", "=", "1")})).allMatch(t -> t.getDynamicObjectCollection("dimrelationinfo2").isEmpty())) {
            ids.addAll(getRelationList(modelId, bizModelId));
        }
        return BusinessDataServiceHelper.load("epm_dimensionrelation", "id,entryentity.dimension,entryentity.dimproperty,entryentity.dimviews",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("id", "in", ids)});
    }

    /** The scheme's rows that have a dimension, in their order. */
    private static List<DynamicObject> dimRows(DynamicObject scheme) {
        return scheme.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getDynamicObject("dimension") != null).collect(Collectors.toList());
    }

    /** A row's dimension with its views, e.g. "11:[43]". */
    private static String dimView(DynamicObject row) {
        return row.getDynamicObject("dimension").getLong("id") + ":"
                + row.getDynamicObjectCollection("dimviews").stream().map(view -> view.getLong("fbasedataid_id")).sorted().collect(Collectors.toList());
    }

    /** The property values (eb_custompropertyvalue) that the relations hold in the relation's property columns, by id. */
    public static Map<Long, PropertyInfo> getPropertyInfoMap(List data, DimRelation curRelation) {
        Set<Long> ids = new HashSet<>();
        curRelation.getDimMap().forEach((key, entry) -> {
            if (entry.getPropertyId() != null && entry.getPropertyId() != 0L) {
                ((List<DynamicObject>) data).forEach(row -> ids.add(row.getLong(key)));
            }
        });
        Map<Long, PropertyInfo> values = new HashMap<>();
        if (!ids.isEmpty()) {
            QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name", new QFilter("id", "in", ids).toArray())
                    .forEach(value -> values.put(value.getLong("id"), new PropertyInfo(value.getLong("id"), value.getString("number"), value.getString("name"))));
        }
        return values;
    }

    /**
     * The head row of the scheme's member-relation workbook, each column's key in brackets: per dimension (getRelationDimension) the
     * member (or property value) number and name and its range, a member's view number and name where the dimension has views; then the
     * status, and the start and end period unless the scheme has the budget period dimension or the business-model scope. No dropdowns.
     */
    public static Pair<List<String[]>, List<CellDropdown>> getHeadDataInfo(String schemeId) {
        List<String> head = new ArrayList<>();
        boolean hasPeriod = false;
        for (DynamicObject row : getRelationDimension(schemeId)) {
            String dim = row.getString("entryentity.dimension.number");
            if (dim == null) {
                continue;
            }
            hasPeriod |= SysDimensionEnum.BudgetPeriod.getNumber().equals(dim);
            head.addAll(Arrays.asList("*成员编码(" + dim + ")", "成员名称(" + dim + ")", "*范围(" + dim + "Range)"));
            if (row.getLong("entryentity.dimproperty") == 0L && !View.NoViewDimNums.contains(dim)) {
                head.addAll(Arrays.asList("*视图编码(" + dim + "view)", "视图名称(" + dim + "view)"));
            }
        }
        head.add("*状态(status)");
        DynamicObject scheme = QueryServiceHelper.queryOne("epm_dimensionrelation", "affectrange", new QFilter("id", "=", Long.valueOf(schemeId)).toArray());
        if (!hasPeriod && !DimRelationScope.BIZMODEL.getIndex().equals(scheme.get("affectrange"))) {
            head.addAll(Arrays.asList("启用期间(startperiod)", "禁用期间(endperiod)"));
        }
        List<String[]> headRows = new ArrayList<>();
        headRows.add(head.toArray(new String[0]));
        return Pair.of(headRows, new ArrayList<>());
    }

    /** The highest dseq of the scheme's member relations (epm_dimmemberrelation), 0 for none. */
    public static int getMaxSeq(Long relationId) {
        return QueryServiceHelper.query("epm_dimmemberrelation", "dseq", new QFilter("relationid", "=", relationId).toArray()).stream()
                .mapToInt(row -> row.getInt("dseq")).max().orElse(0);
    }

    /** The dimension rows of the relation scheme: its entry's dimension number and dimension property (0 for none, as a query gives it). */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getRelationDimension(String schemeId) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query("epm_dimensionrelation",
                "entryentity.dimension.number,entryentity.dimproperty", new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(schemeId)).toArray());
        rows.stream().filter(row -> row.get("entryentity.dimproperty") == null).forEach(row -> row.set("entryentity.dimproperty", 0L));
        return rows;
    }

    public static boolean isDimPropertyNotSameType(Long modelId, long businessmodelId, List relationIds) {
        return isDimPropertyNotSameType(modelId, Long.valueOf(businessmodelId), relationIds);
    }

    public static boolean isDimRepeat(Long modelId, long businessmodelId, List relationIds) {
        return isDimRepeat(modelId, Long.valueOf(businessmodelId), relationIds);
    }

    public static boolean isCircle(Long modelId, long businessmodelId, List relationIds) {
        return isCircle(modelId, Long.valueOf(businessmodelId), relationIds);
    }

    /** The ranges of a property column, as the member grid offers them. */
    public static class VALID_PROP_RANGE {

        public static Boolean contains(PropRangeEnum propRange) {
            return Arrays.asList(PropRangeEnum.PROP_DETAIL, PropRangeEnum.PROP_NOT_DETAIL, PropRangeEnum.PROP_ALL).contains(propRange);
        }
    }

    /** The ranges of a member column, as the member grid offers them. */
    public static class VALID_RANGE {

        public static Boolean contains(RangeEnum range) {
            return Arrays.asList(RangeEnum.ONLY, RangeEnum.ALL, RangeEnum.ALL_DETAIL, RangeEnum.ALL_NOTDETAIL).contains(range);
        }
    }
}

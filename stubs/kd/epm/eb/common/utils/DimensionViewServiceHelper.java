// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; getViewInfo and
// getViewInfoById give the views' store records; queryViewGroupIdByDimIds each dimension's first view group (eb_dimensionview_group).
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class DimensionViewServiceHelper {

    public static DimensionViewServiceHelper getInstance() {
        return new DimensionViewServiceHelper();
    }

    public static Long getViewId(long dataSetId, String mainDimNumber) {
        return null;
    }

    public static boolean hasView(String dimNumber) {
        return false;
    }

    public static Set<Long> getViewsByViewId(Long viewId) {
        return null;
    }

    public static Map<String, Long> getViewIds(Object dimemsionViews, String rowPart) {
        return null;
    }

    public static boolean hasView(String dimNumber, boolean flag) {
        return false;
    }

    public static Set<Long> queryAnalyseViewIdByUse(Object modelId, Object viewId, Object dimId) {
        return null;
    }

    public Long getChangeTypeViewId(Object memberId) {
        return null;
    }

    public Long queryBaseViewIdByNumber(Long modelId, String dimnumber) {
        return null;
    }

    public static Long getViewId(Long longValue, String dimNumber) {
        return null;
    }

    public static Long queryViewIdByMemberId(Object modelID, Object bizModel, Object id, Long viewGroupByBusModelAndDimNumber, Object memberIds, Long viewId) {
        return null;
    }

    public static Long getViewId(Object dimemsionViews, Object number, Object areaRangeStart) {
        return null;
    }

    public static Long getViewId(Object dimemsionViews, Object datasetID, Object number, Object areaRangeStart) {
        return null;
    }

    public List<Long> queryViewIdsByMemberId(List deleteIds) {
        return null;
    }

    public Long queryBaseViewId(Long modelId, Long dimensionId) {
        return null;
    }

    public java.util.Map<String, String> queryCTFormula(Long viewId, long modelId) {
        return null;
    }

    /** The views' records (eb_dimensionview) of the store that it has, by id. */
    public Map<Long, DynamicObject> getViewInfoById(List viewIds) {
        Map<Long, DynamicObject> views = new java.util.HashMap<>();
        for (Object viewId : viewIds) {
            DynamicObject view = getViewInfo(IDUtils.toLong(viewId));
            if (view != null) {
                views.put(view.getLong("id"), view);
            }
        }
        return views;
    }

    public boolean isBaseView(Long viewId) {
        return false;
    }

    public Map<String, Long> getViewIdByNumber(Long modelId, Long id, List viewNumbers) {
        return null;
    }


    /** The view's record (eb_dimensionview) of the store, or null. */
    public DynamicObject getViewInfo(Long viewId) {
        return kd.bos.runner.Store.byId("eb_dimensionview", viewId);
    }

    public java.util.Map<Long, Long> queryViewGroupIdByDimIds(List dimIds) {
        java.util.Map<Long, Long> groups = new java.util.HashMap<>();
        for (DynamicObject group : kd.bos.runner.Store.find("eb_dimensionview_group", new kd.bos.orm.query.QFilter("dimension", "in", dimIds), "id", 0)) {
            groups.putIfAbsent(group.getDynamicObject("dimension").getLong("id"), group.getLong("id"));
        }
        return groups;
    }
}

// Stand-in, not the real class: only what this project calls; keeps what is set (no red cell is marked: getRedRolCols is empty).
package kd.epm.eb.common.execanalyse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applybill.MemberShowType;

/**
 * Each setter stores its argument in one map under its property name, and get reads any of them
 * back. getRedRolCols puts an empty map under redRolCols on its first call, so later calls and any
 * changes to it share that one map. getColKeyList returns whatever setColKeyList stored, or null
 * if it was never set.
 */
public class FillRowValueParameter {

    /** What is set, by property name. */
    private final Map<String, Object> values = new HashMap<>();

    public FillRowValueParameter() {
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Map<Integer, List<String>> getRedRolCols() {
        return (Map<Integer, List<String>>) values.computeIfAbsent("redRolCols", k -> new HashMap<>());
    }

    public void setModelCacheHelper(Object modelCacheHelper) {
        values.put("modelCacheHelper", modelCacheHelper);
    }

    public void setAnalyseDataMap(Map curShowDataMap) {
        values.put("analyseDataMap", curShowDataMap);
    }

    public void setNewEntryRows(int[] newEntryRows) {
        values.put("newEntryRows", newEntryRows);
    }

    public void setInsertEntryKeys(List insertEntryValues) {
        values.put("insertEntryKeys", insertEntryValues);
    }

    public void setQueryParam(Object queryParam) {
        values.put("queryParam", queryParam);
    }

    public void setColKeyList(Object colKeyList) {
        values.put("colKeyList", colKeyList);
    }

    public void setColKeys(Map curColKeyMap) {
        values.put("colKeys", curColKeyMap);
    }

    public void setShowType(MemberShowType showType) {
        values.put("showType", showType);
    }

    public void setUnit(int unit) {
        values.put("unit", unit);
    }

    public void setMetricScale(Object metricScale) {
        values.put("metricScale", metricScale);
    }

    public void setShowSqe(Object showSqe) {
        values.put("showSqe", showSqe);
    }

    public void setColSettingMap(Map schemeColSettingMap) {
        values.put("colSettingMap", schemeColSettingMap);
    }

    public void setDatasetId(Object datasetId) {
        values.put("datasetId", datasetId);
    }

    public void setMetricDisplay(Object metricDisplay) {
        values.put("metricDisplay", metricDisplay);
    }

    public void setDimProperties(Object dimProperties) {
        values.put("dimProperties", dimProperties);
    }

    public void setMainDimKey(Object mainDimKey) {
        values.put("mainDimKey", mainDimKey);
    }

    public void setMainMember(Object mainMember) {
        values.put("mainMember", mainMember);
    }

    public void setExpand(Object expand) {
        values.put("expand", expand);
    }

    public Object getColKeyList() {
        return values.get("colKeyList");
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        values.put("analyseColTypeGroup", analyseColTypeGroup);
    }

    public void setRowDimKeys(Object rowDimKeys) {
        values.put("rowDimKeys", rowDimKeys);
    }

    public void setHasAdjustMemberMap(Map hasAdjustMemberMap) {
        values.put("hasAdjustMemberMap", hasAdjustMemberMap);
    }
}

// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back. (JSON through its getters and setters)
package kd.epm.eb.common.versionconstrast;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.examine.request.ReportCheckRange;

public class VersionConstrastParam implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public VersionConstrastParam() {
    }

    public ReportCheckRange getReportCheckRange() {
        return (ReportCheckRange) values.get("checkRange");
    }

    public VersionConstrastCheckDto getRowCol() {
        return (VersionConstrastCheckDto) values.get("rowCol");
    }

    public Object getCurrentEntityViewId() {
        return values.get("currentEntityViewId");
    }

    public Object getModelId() {
        return values.get("modelId");
    }

    public Map<String, List<Long>> getViewGroupViewsMap() {
        Map<?, ?> viewGroupViews = (Map<?, ?>) values.get("viewGroupViewsMap");
        return viewGroupViews == null ? null : viewGroupViews.entrySet().stream().collect(java.util.stream.Collectors.toMap(e -> String.valueOf(e.getKey()),
                e -> ((java.util.Collection<?>) e.getValue()).stream().map(kd.epm.eb.common.utils.IDUtils::toLong).collect(java.util.stream.Collectors.toList()),
                (x, y) -> y, java.util.LinkedHashMap::new));
    }

    public Map<String, Long> getDefaultDimMember() {
        Map<?, ?> defaultMembers = (Map<?, ?>) values.get("defaultDimMember");
        return defaultMembers == null ? null : defaultMembers.entrySet().stream().collect(java.util.stream.Collectors.toMap(e -> String.valueOf(e.getKey()),
                e -> kd.epm.eb.common.utils.IDUtils.toLong(e.getValue()), (x, y) -> y, java.util.LinkedHashMap::new));
    }

    public Object getProcessId() {
        return values.get("processId");
    }

    public Collection<?> getFloatRow() {
        return (Collection<?>) values.get("floatRow");
    }

    public boolean isHasFloat() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("hasFloat"), false);
    }

    public String getProcessType() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("processType"));
    }

    public Object getTaskProcessId() {
        return values.get("taskProcessId");
    }

    public Object getCurrentEntityNumber() {
        return values.get("currentEntityNumber");
    }

    public Object getCurrentEntityLongNumber() {
        return values.get("currentEntityLongNumber");
    }

    public Object getPeriodId() {
        return values.get("periodId");
    }

    public String getUnit() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("unit"));
    }

    public Map<String, Pair<Boolean, BigDecimal>> getUnitSetting() {
        return (Map<String, Pair<Boolean, BigDecimal>>) values.get("unitSetting");
    }

    public void setModelId(Long modelId) {
        values.put("modelId", modelId);
    }

    public void setProcessId(Object processId) {
        values.put("processId", processId);
    }

    public void setTaskProcessId(Object taskProcessId) {
        values.put("taskProcessId", taskProcessId);
    }

    public void setProcessType(Object processType) {
        values.put("processType", processType);
    }

    public void setViewGroupViewsMap(Object viewGroupViewsMap) {
        values.put("viewGroupViewsMap", viewGroupViewsMap);
    }

    public void setHasFloat(boolean hasFloat) {
        values.put("hasFloat", hasFloat);
    }

    public void setCheckRange(ReportCheckRange reportCheckRange) {
        values.put("checkRange", reportCheckRange);
    }

    public Object getDataSetId() {
        return null;
    }

    public void setRowCol(VersionConstrastCheckDto rowCol) {
        values.put("rowCol", rowCol);
    }

    public void setFloatRow(Set floatRow) {
        values.put("floatRow", floatRow);
    }

    public void setDefaultDimMember(Map pageViews) {
        values.put("defaultDimMember", pageViews);
    }

    public void setCurrentEntityLongNumber(Object currentEntityLongNumber) {
        values.put("currentEntityLongNumber", currentEntityLongNumber);
    }

    public void setCurrentEntityNumber(Object currentEntityNumber) {
        values.put("currentEntityNumber", currentEntityNumber);
    }

    public void setCurrentEntityViewId(Object currentEntityViewId) {
        values.put("currentEntityViewId", currentEntityViewId);
    }

    public void setPeriodId(Object periodId) {
        values.put("periodId", periodId);
    }

    public void setUnit(String dataunit) {
        values.put("unit", dataunit);
    }

    public void setUnitSetting(Object unitSettings) {
        values.put("unitSetting", unitSettings);
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.versionconstrast;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.examine.request.ReportCheckRange;

public class VersionConstrastParam {

    public VersionConstrastParam() {
    }

    public ReportCheckRange getReportCheckRange() {
        return null;
    }

    public VersionConstrastNode getRowCol() {
        return null;
    }

    public Object getCurrentEntityViewId() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public Map<String, List<Long>> getViewGroupViewsMap() {
        return null;
    }

    public Map<String, Long> getDefaultDimMember() {
        return null;
    }

    public Object getProcessId() {
        return null;
    }

    public Collection<?> getFloatRow() {
        return null;
    }

    public boolean isHasFloat() {
        return false;
    }

    public String getProcessType() {
        return null;
    }

    public Object getTaskProcessId() {
        return null;
    }

    public Object getCurrentEntityNumber() {
        return null;
    }

    public Object getCurrentEntityLongNumber() {
        return null;
    }

    public Object getPeriodId() {
        return null;
    }

    public String getUnit() {
        return null;
    }

    public Map<String, Pair<Boolean, BigDecimal>> getUnitSetting() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setProcessId(Object processId) {
    }

    public void setTaskProcessId(Object taskProcessId) {
    }

    public void setProcessType(Object processType) {
    }

    public void setViewGroupViewsMap(Object object) {
    }

    public void setHasFloat(boolean flag) {
    }

    public void setCheckRange(ReportCheckRange reportCheckRange) {
    }

    public Object getDataSetId() {
        return null;
    }

    public void setRowCol(VersionConstrastCheckDto rowCol) {
    }

    public void setFloatRow(Set set) {
    }

    public void setDefaultDimMember(Map pageViews) {
    }

    public void setCurrentEntityLongNumber(Object currentEntityLongNumber) {
    }

    public void setCurrentEntityNumber(Object currentEntityNumber) {
    }

    public void setCurrentEntityViewId(Object currentEntityViewId) {
    }

    public void setPeriodId(Object object) {
    }

    public void setUnit(String dataunit) {
    }

    public void setUnitSetting(Object unitSettings) {
    }
}

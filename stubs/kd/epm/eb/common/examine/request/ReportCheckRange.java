// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportCheckRange {

    public ReportCheckRange() {
    }

    public Long getDatasetId() {
        return null;
    }

    public List<CheckRange> getCheckRangeList() {
        return null;
    }

    public void setDatasetId(Object datasetID) {
    }

    public void setTemplateId(Object id) {
    }

    public void setReportProcessId(Object processId) {
    }

    public void setCheckRangeList(List mapList) {
    }

    public void setBizModelId(Object bizModel) {
    }

    public void setCurrPeriodId(Object periodId) {
    }

    public void setDimRelList(Object dimRelations) {
    }

    public void setDimRelMap(Object relationMap) {
    }

    public Object getBizModelId() {
        return null;
    }

    public Object getDimRelList() {
        return null;
    }

    public void setCartesian(boolean flag) {
    }
}

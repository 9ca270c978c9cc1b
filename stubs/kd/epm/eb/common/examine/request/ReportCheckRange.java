// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its data set, template, report process and check ranges.
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportCheckRange {

    private Long datasetId;
    private List<CheckRange> checkRangeList;
    private Long templateId;
    private Long reportProcessId;

    public ReportCheckRange() {
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setDatasetId(Object datasetID) {
        this.datasetId = kd.epm.eb.common.utils.IDUtils.toLong(datasetID);
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object id) {
        this.templateId = kd.epm.eb.common.utils.IDUtils.toLong(id);
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Object processId) {
        this.reportProcessId = kd.epm.eb.common.utils.IDUtils.toLong(processId);
    }

    @com.fasterxml.jackson.databind.annotation.JsonDeserialize(contentAs = CheckRange.class)
    public void setCheckRangeList(List mapList) {
        this.checkRangeList = mapList;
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

    public void setCartesian(boolean cartesian) {
    }
}

package kd.epm.eb.formplugin.report.submission.vo;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;

public class ReportSubmitRangeViewParam {

    public ReportSubmitRangeViewParam() {
    }

    public ReportSubmitRangeViewParam(Object batch_org_commit, Long modelId, Long schemeBizRange, Long schemeOrgViewId, Long periodId, Long versionId, Long dataTypeId) {
    }

    public ReportSubmitRangeViewParam(Object batch_org_commit, Long modelId, long bizModelByTaskPack, Long currentOrgViewId, Long periodId, Long versionId, Long dataTypeId) {
    }

    public void setSchemeId(Long schemeId) {
    }

    public void setSchemeAssignId(Long currentSchemeAssignId) {
    }

    public void setSelectedOrgIds(Set selectedLeftOrgIds) {
    }

    public void setSelectEntityReportProcessMap(Map entityReportProcessMap) {
    }

    public void setTaskListId(Long taskListId) {
    }

    public void setReportSubmitEnterEnum(Object object) {
    }

    public void setRole(String userRole) {
    }

    public void setTaskIds(Set taskIds) {
    }

    public Long getModelId() {
        return null;
    }

    public Long getSchemeId() {
        return null;
    }

    public Long getEntityViewId() {
        return null;
    }

    public Long getSchemeAssignId() {
        return null;
    }

    public Long getPeriodId() {
        return null;
    }

    public Long getDataTypeId() {
        return null;
    }

    public Long getVersionId() {
        return null;
    }

    public ProcessTypeEnum getReportSubmitEnterEnum() {
        return null;
    }

    public String getRole() {
        return null;
    }

    public Object getTaskListId() {
        return null;
    }

    public Set<Long> getSelectedOrgIds() {
        return null;
    }

    public Map<Long, Set<Long>> getSelectEntityReportProcessMap() {
        return null;
    }

    public Long getBizModelId() {
        return null;
    }

    public ReportSubmitTypeEnum getReportSubmitTypeEnum() {
        return null;
    }

    public Set<Long> getSubmitEntityIds() {
        return null;
    }

    public Object getTaskIds() {
        return null;
    }
}

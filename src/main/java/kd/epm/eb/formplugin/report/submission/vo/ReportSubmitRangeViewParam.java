/*
 * Carries the range of a report submit: the model, business model, entity view, period, version
 * and data type ids, the submit type, the scheme and its assignment, the task list and task ids,
 * the role, and the chosen organisations. The organisations come either as a plain set or as a map
 * from organisation id to a set of ids. getSubmitEntityIds derives the organisations to submit
 * from those two fields, and the rest are plain accessors. Because it is Serializable, every
 * object it holds must be serializable too.
 */
package kd.epm.eb.formplugin.report.submission.vo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;

public class ReportSubmitRangeViewParam implements Serializable {

    /**
     * Fixed at 1, so serialized forms keep deserializing across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long schemeId;

    private Long schemeAssignId;

    private Set<Long> selectedOrgIds;

    private Map<Long, Set<Long>> selectEntityReportProcessMap;

    private Long taskListId;

    /**
     * Defaults to REPORT, so an instance that never calls setReportSubmitEnterEnum reports that
     * process type; setting null replaces the default.
     */
    private ProcessTypeEnum reportSubmitEnterEnum = ProcessTypeEnum.REPORT;

    private String role;

    private Set taskIds;

    private Long modelId;

    private Long entityViewId;

    private Long periodId;

    private Long dataTypeId;

    private Long versionId;

    private Long bizModelId;

    private ReportSubmitTypeEnum reportSubmitTypeEnum;

    private Set<Long> submitEntityIds;

    public ReportSubmitRangeViewParam() {
    }

    /**
     * Sets the submit type and the six ids; the scheme, selection, task and role fields stay null
     * until their setters run.
     */
    public ReportSubmitRangeViewParam(ReportSubmitTypeEnum reportSubmitTypeEnum, Long modelId, Long bizModelId, Long entityViewId, Long periodId, Long versionId, Long dataTypeId) {
        this.reportSubmitTypeEnum = reportSubmitTypeEnum;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.entityViewId = entityViewId;
        this.periodId = periodId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setSchemeAssignId(Long currentSchemeAssignId) {
        this.schemeAssignId = currentSchemeAssignId;
    }

    public void setSelectedOrgIds(Set selectedLeftOrgIds) {
        this.selectedOrgIds = selectedLeftOrgIds;
    }

    public void setSelectEntityReportProcessMap(Map entityReportProcessMap) {
        this.selectEntityReportProcessMap = entityReportProcessMap;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public void setReportSubmitEnterEnum(ProcessTypeEnum object) {
        this.reportSubmitEnterEnum = object;
    }

    public void setRole(String userRole) {
        this.role = userRole;
    }

    public void setTaskIds(Set taskIds) {
        this.taskIds = taskIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public ProcessTypeEnum getReportSubmitEnterEnum() {
        return reportSubmitEnterEnum;
    }

    public String getRole() {
        return role;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public Set<Long> getSelectedOrgIds() {
        return selectedOrgIds;
    }

    public Map<Long, Set<Long>> getSelectEntityReportProcessMap() {
        return selectEntityReportProcessMap;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public ReportSubmitTypeEnum getReportSubmitTypeEnum() {
        return reportSubmitTypeEnum;
    }

    /** The organisations submitted: those of the picked reports, else the organisations picked. */
    public Set<Long> getSubmitEntityIds() {
        // Example: given the map {10→{1,2}, 11→{3}} and selectedOrgIds {12}, the result is {10,
        // 11}; if the map is null, it is {12}. A non-null but empty map yields an empty set. The
        // key set is a view of the map, so removing from it removes map entries.
        return selectEntityReportProcessMap != null ? selectEntityReportProcessMap.keySet() : selectedOrgIds;
    }

    public Set getTaskIds() {
        return taskIds;
    }
}

package kd.epm.eb.formplugin.reportscheme.dto;

public class ReportPreparationSchemeAssignFilter {

    private Long periodId;

    private Long versionId;

    private Long dataTypeId;

    private Long schemeId;

    private Long schemeAssignId;

    public ReportPreparationSchemeAssignFilter() {
    }

    public ReportPreparationSchemeAssignFilter(Object longValue, Object longValue2, Object longValue3, Object longValue4, Object longValue5) {
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }
}

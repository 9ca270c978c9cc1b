package kd.epm.eb.formplugin.reportscheme.dto;

public class ReportPreparationSchemeAssignFilter {

    public ReportPreparationSchemeAssignFilter() {
    }

    public ReportPreparationSchemeAssignFilter(Object longValue, Object longValue2, Object longValue3, Object longValue4, Object longValue5) {
    }

    public Long getPeriodId() {
        return null;
    }

    public Long getVersionId() {
        return null;
    }

    public Long getDataTypeId() {
        return null;
    }

    public Long getSchemeId() {
        return null;
    }

    public Long getSchemeAssignId() {
        return null;
    }
}

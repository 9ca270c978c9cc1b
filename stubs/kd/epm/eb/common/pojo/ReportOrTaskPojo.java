// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class ReportOrTaskPojo {

    public ReportOrTaskPojo() {
    }

    public ReportOrTaskPojo setTitleString(Object object) {
        return this;
    }

    public ReportOrTaskPojo setModelIdLong(Long modelId) {
        return this;
    }

    public ReportOrTaskPojo setEnableMatchReportBoolean(boolean flag) {
        return this;
    }

    public ReportOrTaskPojo setReportProcessIdLong(Object id) {
        return this;
    }

    public ReportOrTaskPojo setBusinessModelIdLong(Object businessModelId) {
        return this;
    }

    public ReportOrTaskPojo setTaskListIdLong(Object value) {
        return this;
    }

    public ReportOrTaskPojo setTypeString(Object string) {
        return this;
    }

    public ReportOrTaskPojo setBudgetPeriodIdLong(Object yearId) {
        return this;
    }

    public ReportOrTaskPojo setVersionIdLong(Object versionId) {
        return this;
    }

    public ReportOrTaskPojo setDataTypeIdLong(Object dataTypeId) {
        return this;
    }

    public ReportOrTaskPojo setRptSchemaIdLong(Object schemeId) {
        return this;
    }
}

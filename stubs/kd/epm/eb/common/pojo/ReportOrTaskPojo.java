// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class ReportOrTaskPojo {

    public ReportOrTaskPojo() {
    }

    public void setTitleString(Object object) {
    }

    public void setModelIdLong(Long modelId) {
    }

    public void setEnableMatchReportBoolean(boolean flag) {
    }

    public void setReportProcessIdLong(Object id) {
    }

    public void setBusinessModelIdLong(Object businessModelId) {
    }

    public void setTaskListIdLong(Object value) {
    }

    public void setTypeString(Object string) {
    }

    public void setBudgetPeriodIdLong(Object yearId) {
    }

    public void setVersionIdLong(Object versionId) {
    }

    public void setDataTypeIdLong(Object dataTypeId) {
    }

    public void setRptSchemaIdLong(Object schemeId) {
    }
}

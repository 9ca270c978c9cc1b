// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class ReportOrTaskPojo {

    private String titleString;
    private Long modelIdLong;
    private boolean enableMatchReportBoolean;
    private Long reportProcessIdLong;
    private Long businessModelIdLong;
    private Long taskListIdLong;
    private String typeString;
    private Long budgetPeriodIdLong;
    private Long versionIdLong;
    private Long dataTypeIdLong;
    private Long rptSchemaIdLong;

    public ReportOrTaskPojo() {
    }

    public ReportOrTaskPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public ReportOrTaskPojo setModelIdLong(Long modelId) {
        this.modelIdLong = modelId;
        return this;
    }

    public ReportOrTaskPojo setEnableMatchReportBoolean(boolean enableMatchReportBoolean) {
        this.enableMatchReportBoolean = enableMatchReportBoolean;
        return this;
    }

    public ReportOrTaskPojo setReportProcessIdLong(Long id) {
        this.reportProcessIdLong = id;
        return this;
    }

    public ReportOrTaskPojo setBusinessModelIdLong(Long businessModelId) {
        this.businessModelIdLong = businessModelId;
        return this;
    }

    public ReportOrTaskPojo setTaskListIdLong(Long value) {
        this.taskListIdLong = value;
        return this;
    }

    public ReportOrTaskPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public ReportOrTaskPojo setBudgetPeriodIdLong(Long yearId) {
        this.budgetPeriodIdLong = yearId;
        return this;
    }

    public ReportOrTaskPojo setVersionIdLong(Long versionId) {
        this.versionIdLong = versionId;
        return this;
    }

    public ReportOrTaskPojo setDataTypeIdLong(Long dataTypeId) {
        this.dataTypeIdLong = dataTypeId;
        return this;
    }

    public ReportOrTaskPojo setRptSchemaIdLong(Long schemeId) {
        this.rptSchemaIdLong = schemeId;
        return this;
    }
    public String getTitleString() {
        return titleString;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public boolean getEnableMatchReportBoolean() {
        return enableMatchReportBoolean;
    }

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public Long getTaskListIdLong() {
        return taskListIdLong;
    }

    public String getTypeString() {
        return typeString;
    }

    public Long getBudgetPeriodIdLong() {
        return budgetPeriodIdLong;
    }

    public Long getVersionIdLong() {
        return versionIdLong;
    }

    public Long getDataTypeIdLong() {
        return dataTypeIdLong;
    }

    public Long getRptSchemaIdLong() {
        return rptSchemaIdLong;
    }

}

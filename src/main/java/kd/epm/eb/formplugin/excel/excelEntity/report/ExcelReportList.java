package kd.epm.eb.formplugin.excel.excelEntity.report;

public class ExcelReportList {

    private ExcelReportList.ExcelReportBaseInfo baseInfo;

    private ExcelReportList.ExcelReportOtherInfo otherInfo;

    public ExcelReportList() {
    }

    public void setBaseInfo(ExcelReportList.ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public void setOtherInfo(ExcelReportList.ExcelReportOtherInfo otherInfo) {
        this.otherInfo = otherInfo;
    }

    public ExcelReportList.ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public ExcelReportList.ExcelReportOtherInfo getOtherInfo() {
        return otherInfo;
    }

    /** A report of the add-in's report list: its model, template, catalog, process, organisation and type. */
    public static class ExcelReportBaseInfo {

        private long modelId;
        private Long templateId;
        private String templateName;
        private String templateNumber;
        private Long templateType;
        private String templateTypeName;
        private String templateTypeNumber;
        private long parentId;
        private long processId;
        private Long orgId;
        private String orgNumber;
        private Long versionId;
        private Long dataTypeId;
        private Long yearId;
        private String processType;
        private String reportType;
        private Integer dataUnit;
        private Boolean enableDimRelation;
        private Long taskProcessId;
        private long orgViewId;
        private String subTaskNumber;

        public ExcelReportBaseInfo() {
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId == null ? 0L : modelId;
        }

        public long getModelId() {
            return modelId;
        }

        public void setTemplateId(Object longValue) {
            this.templateId = longValue == null || String.valueOf(longValue).isEmpty() ? null : Long.valueOf(String.valueOf(longValue));
        }

        public Long getTemplateId() {
            return templateId;
        }

        public void setTemplateName(Object string) {
            this.templateName = string == null ? null : String.valueOf(string);
        }

        public Object getTemplateName() {
            return templateName;
        }

        public void setTemplateNumber(Object string) {
            this.templateNumber = string == null ? null : String.valueOf(string);
        }

        public Object getTemplateNumber() {
            return templateNumber;
        }

        public void setTemplateType(Object longValue) {
            this.templateType = longValue == null || String.valueOf(longValue).isEmpty() ? null : Long.valueOf(String.valueOf(longValue));
        }

        public Long getTemplateType() {
            return templateType;
        }

        public void setTemplateTypeName(Object string) {
            this.templateTypeName = string == null ? null : String.valueOf(string);
        }

        public String getTemplateTypeName() {
            return templateTypeName;
        }

        public void setTemplateTypeNumber(Object string) {
            this.templateTypeNumber = string == null ? null : String.valueOf(string);
        }

        public String getTemplateTypeNumber() {
            return templateTypeNumber;
        }

        public void setParentId(Object longValue) {
            this.parentId = longValue == null || String.valueOf(longValue).isEmpty() ? 0L : Long.parseLong(String.valueOf(longValue));
        }

        public long getParentId() {
            return parentId;
        }

        public void setProcessId(Object object) {
            this.processId = object == null || String.valueOf(object).isEmpty() ? 0L : Long.parseLong(String.valueOf(object));
        }

        public long getProcessId() {
            return processId;
        }

        public void setOrgId(Object object) {
            this.orgId = object == null || String.valueOf(object).isEmpty() ? null : Long.valueOf(String.valueOf(object));
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgNumber(Object orgNumber) {
            this.orgNumber = orgNumber == null ? null : String.valueOf(orgNumber);
        }

        public Object getOrgNumber() {
            return orgNumber;
        }

        public void setVersionId(Object object) {
            this.versionId = object == null || String.valueOf(object).isEmpty() ? null : Long.valueOf(String.valueOf(object));
        }

        public Long getVersionId() {
            return versionId;
        }

        public void setDataTypeId(Object object) {
            this.dataTypeId = object == null || String.valueOf(object).isEmpty() ? null : Long.valueOf(String.valueOf(object));
        }

        public Long getDataTypeId() {
            return dataTypeId;
        }

        public void setYearId(Object object) {
            this.yearId = object == null || String.valueOf(object).isEmpty() ? null : Long.valueOf(String.valueOf(object));
        }

        public Long getYearId() {
            return yearId;
        }

        public void setProcessType(Object number) {
            this.processType = number == null ? null : String.valueOf(number);
        }

        public Object getProcessType() {
            return processType;
        }

        public void setReportType(Object string) {
            this.reportType = string == null ? null : String.valueOf(string);
        }

        public Object getReportType() {
            return reportType;
        }

        public void setDataUnit(Object intValue) {
            this.dataUnit = intValue == null ? null : Integer.valueOf(String.valueOf(intValue));
        }

        public Integer getDataUnit() {
            return dataUnit;
        }

        public void setEnableDimRelation(Object booleanValue) {
            this.enableDimRelation = booleanValue == null ? null : Boolean.valueOf(String.valueOf(booleanValue));
        }

        public Boolean getEnableDimRelation() {
            return enableDimRelation;
        }

        public void setTaskProcessId(Object schemeAssignId) {
            this.taskProcessId = schemeAssignId == null || String.valueOf(schemeAssignId).isEmpty() ? null : Long.valueOf(String.valueOf(schemeAssignId));
        }

        public Long getTaskProcessId() {
            return taskProcessId;
        }

        public void setOrgViewId(Object orgViewId) {
            this.orgViewId = orgViewId == null || String.valueOf(orgViewId).isEmpty() ? 0L : Long.parseLong(String.valueOf(orgViewId));
        }

        public long getOrgViewId() {
            return orgViewId;
        }

        public void setSubTaskNumber(Object subTaskNumber) {
            this.subTaskNumber = subTaskNumber == null ? null : String.valueOf(subTaskNumber);
        }

        public String getSubTaskNumber() {
            return subTaskNumber;
        }
    }

    /** The report's state: status and the organisation and user that submitted it. */
    public static class ExcelReportOtherInfo {

        private String reportStatus;
        private Long submitOrgId;
        private String submitOrgNumber;
        private String submitOrgName;
        private String submitor;

        public ExcelReportOtherInfo() {
        }

        public void setReportStatus(Object status) {
            this.reportStatus = status == null ? null : String.valueOf(status);
        }

        public String getReportStatus() {
            return reportStatus;
        }

        public void setSubmitOrgId(Object longValue) {
            this.submitOrgId = longValue == null || String.valueOf(longValue).isEmpty() ? null : Long.valueOf(String.valueOf(longValue));
        }

        public Long getSubmitOrgId() {
            return submitOrgId;
        }

        public void setSubmitOrgNumber(Object string) {
            this.submitOrgNumber = string == null ? null : String.valueOf(string);
        }

        public String getSubmitOrgNumber() {
            return submitOrgNumber;
        }

        public void setSubmitOrgName(Object string) {
            this.submitOrgName = string == null ? null : String.valueOf(string);
        }

        public String getSubmitOrgName() {
            return submitOrgName;
        }

        public void setSubmitor(Object submitUserName) {
            this.submitor = submitUserName == null ? null : String.valueOf(submitUserName);
        }

        public String getSubmitor() {
            return submitor;
        }
    }
}

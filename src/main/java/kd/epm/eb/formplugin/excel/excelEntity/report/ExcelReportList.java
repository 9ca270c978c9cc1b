/*
 * Describes one report entry of the add-in's report list as two parts, a base info and an other
 * info, each held in its own nested class and set separately. The nested setters take Object so
 * callers can pass values of any type, and they convert on the way in. Ids go through
 * String.valueOf and then a Long parse, names and numbers become their String.valueOf text, and
 * null stays null. Getters hand back the converted value, never the raw input.
 */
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

        /**
         * modelId, parentId, processId and orgViewId are primitive longs that read 0 when unset;
         * the other ids are Long and read null.
         */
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

        /**
         * A null model id is stored as 0, since the field is a primitive long.
         */
        public void setModelId(Long modelId) {
            this.modelId = modelId == null ? 0L : modelId;
        }

        public long getModelId() {
            return modelId;
        }

        /**
         * Null or an empty string gives null. Anything else must print as a plain integer: 1024L
         * or "1024" gives 1024, while 1024.0 prints as "1024.0" and Long.valueOf throws
         * NumberFormatException.
         */
        public void setTemplateId(Object templateId) {
            this.templateId = templateId == null || String.valueOf(templateId).isEmpty() ? null : Long.valueOf(String.valueOf(templateId));
        }

        public Long getTemplateId() {
            return templateId;
        }

        /**
         * Any non-null object is kept as its String.valueOf text, e.g. the number 7 becomes "7".
         */
        public void setTemplateName(Object templateName) {
            this.templateName = templateName == null ? null : String.valueOf(templateName);
        }

        /**
         * Returns Object though the stored value is always a String or null.
         */
        public Object getTemplateName() {
            return templateName;
        }

        public void setTemplateNumber(Object templateNumber) {
            this.templateNumber = templateNumber == null ? null : String.valueOf(templateNumber);
        }

        public Object getTemplateNumber() {
            return templateNumber;
        }

        public void setTemplateType(Object templateType) {
            this.templateType = templateType == null || String.valueOf(templateType).isEmpty() ? null : Long.valueOf(String.valueOf(templateType));
        }

        public Long getTemplateType() {
            return templateType;
        }

        public void setTemplateTypeName(Object templateTypeName) {
            this.templateTypeName = templateTypeName == null ? null : String.valueOf(templateTypeName);
        }

        public String getTemplateTypeName() {
            return templateTypeName;
        }

        public void setTemplateTypeNumber(Object templateTypeNumber) {
            this.templateTypeNumber = templateTypeNumber == null ? null : String.valueOf(templateTypeNumber);
        }

        public String getTemplateTypeNumber() {
            return templateTypeNumber;
        }

        /**
         * The primitive-long ids (parentId, processId, orgViewId) map null or "" to 0 instead of
         * null, so 0 means "not given" for them. Long.parseLong throws the same
         * NumberFormatException on non-integer text.
         */
        public void setParentId(Object parentId) {
            this.parentId = parentId == null || String.valueOf(parentId).isEmpty() ? 0L : Long.parseLong(String.valueOf(parentId));
        }

        public long getParentId() {
            return parentId;
        }

        public void setProcessId(Object processId) {
            this.processId = processId == null || String.valueOf(processId).isEmpty() ? 0L : Long.parseLong(String.valueOf(processId));
        }

        public long getProcessId() {
            return processId;
        }

        public void setOrgId(Object orgId) {
            this.orgId = orgId == null || String.valueOf(orgId).isEmpty() ? null : Long.valueOf(String.valueOf(orgId));
        }

        public Long getOrgId() {
            return orgId;
        }

        /**
         * orgNumber is text even when a number is passed, e.g. 101 becomes "101", and getOrgNumber
         * returns it typed as Object.
         */
        public void setOrgNumber(Object orgNumber) {
            this.orgNumber = orgNumber == null ? null : String.valueOf(orgNumber);
        }

        public Object getOrgNumber() {
            return orgNumber;
        }

        public void setVersionId(Object versionId) {
            this.versionId = versionId == null || String.valueOf(versionId).isEmpty() ? null : Long.valueOf(String.valueOf(versionId));
        }

        public Long getVersionId() {
            return versionId;
        }

        public void setDataTypeId(Object dataTypeId) {
            this.dataTypeId = dataTypeId == null || String.valueOf(dataTypeId).isEmpty() ? null : Long.valueOf(String.valueOf(dataTypeId));
        }

        public Long getDataTypeId() {
            return dataTypeId;
        }

        public void setYearId(Object yearId) {
            this.yearId = yearId == null || String.valueOf(yearId).isEmpty() ? null : Long.valueOf(String.valueOf(yearId));
        }

        public Long getYearId() {
            return yearId;
        }

        /**
         * The argument, whatever its type, is stored as its text into processType; getProcessType
         * returns that text typed as Object.
         */
        public void setProcessType(Object number) {
            this.processType = number == null ? null : String.valueOf(number);
        }

        public Object getProcessType() {
            return processType;
        }

        public void setReportType(Object reportType) {
            this.reportType = reportType == null ? null : String.valueOf(reportType);
        }

        public Object getReportType() {
            return reportType;
        }

        /**
         * There is no empty-string check as in the id setters, so any non-null value's text must
         * parse as an int, e.g. "3" gives 3.
         */
        public void setDataUnit(Object dataUnit) {
            this.dataUnit = dataUnit == null ? null : Integer.valueOf(String.valueOf(dataUnit));
        }

        public Integer getDataUnit() {
            return dataUnit;
        }

        /**
         * Boolean.valueOf on the text gives true only for "true" in any letter case, e.g. "TRUE"
         * gives true but "1" or "yes" gives false; null stays null.
         */
        public void setEnableDimRelation(Object enableDimRelation) {
            this.enableDimRelation = enableDimRelation == null ? null : Boolean.valueOf(String.valueOf(enableDimRelation));
        }

        public Boolean getEnableDimRelation() {
            return enableDimRelation;
        }

        /**
         * Stores the argument into taskProcessId with the same null-or-empty to null rule as the
         * other Long ids.
         */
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

        /**
         * Non-null values become their text; an empty string is kept as "" rather than null.
         */
        public void setSubTaskNumber(Object subTaskNumber) {
            this.subTaskNumber = subTaskNumber == null ? null : String.valueOf(subTaskNumber);
        }

        public String getSubTaskNumber() {
            return subTaskNumber;
        }
    }

    /** The report's state: status and the organisation and user that submitted it. */
    public static class ExcelReportOtherInfo {

        /**
         * submitOrgId is a Long that stays null when not given, unlike the primitive ids of the
         * base info.
         */
        private String reportStatus;
        private Long submitOrgId;
        private String submitOrgNumber;
        private String submitOrgName;
        private String submitor;

        public ExcelReportOtherInfo() {
        }

        /**
         * Status keeps null as null and stores any other value as its text.
         */
        public void setReportStatus(Object status) {
            this.reportStatus = status == null ? null : String.valueOf(status);
        }

        public String getReportStatus() {
            return reportStatus;
        }

        /**
         * Same rule as the Long ids of the base info: null or "" gives null, and other text must
         * be an integer.
         */
        public void setSubmitOrgId(Object submitOrgId) {
            this.submitOrgId = submitOrgId == null || String.valueOf(submitOrgId).isEmpty() ? null : Long.valueOf(String.valueOf(submitOrgId));
        }

        public Long getSubmitOrgId() {
            return submitOrgId;
        }

        public void setSubmitOrgNumber(Object submitOrgNumber) {
            this.submitOrgNumber = submitOrgNumber == null ? null : String.valueOf(submitOrgNumber);
        }

        public String getSubmitOrgNumber() {
            return submitOrgNumber;
        }

        public void setSubmitOrgName(Object submitOrgName) {
            this.submitOrgName = submitOrgName == null ? null : String.valueOf(submitOrgName);
        }

        public String getSubmitOrgName() {
            return submitOrgName;
        }

        /**
         * The submitter's user name goes into the submitor field as text.
         */
        public void setSubmitor(Object submitUserName) {
            this.submitor = submitUserName == null ? null : String.valueOf(submitUserName);
        }

        public String getSubmitor() {
            return submitor;
        }
    }
}

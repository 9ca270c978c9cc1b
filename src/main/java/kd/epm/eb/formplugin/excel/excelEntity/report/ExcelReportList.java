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

    public static class ExcelReportBaseInfo {

        public ExcelReportBaseInfo() {
        }

        public void setModelId(Long modelId) {
        }

        public void setTemplateId(Object longValue) {
        }

        public void setTemplateName(Object string) {
        }

        public void setTemplateNumber(Object string) {
        }

        public void setTemplateType(Object longValue) {
        }

        public void setTemplateTypeName(Object string) {
        }

        public void setTemplateTypeNumber(Object string) {
        }

        public void setParentId(Object longValue) {
        }

        public void setProcessId(Object object) {
        }

        public void setOrgId(Object object) {
        }

        public void setVersionId(Object object) {
        }

        public void setDataTypeId(Object object) {
        }

        public void setYearId(Object object) {
        }

        public void setProcessType(Object number) {
        }

        public void setReportType(Object string) {
        }

        public void setDataUnit(Object intValue) {
        }

        public void setEnableDimRelation(Object booleanValue) {
        }

        public void setTaskProcessId(Object schemeAssignId) {
        }

        public void setOrgViewId(Object orgViewId) {
        }

        public Object getProcessType() {
            return null;
        }

        public Long getTaskProcessId() {
            return null;
        }

        public long getModelId() {
            return 0L;
        }

        public Long getOrgId() {
            return null;
        }

        public long getOrgViewId() {
            return 0L;
        }

        public Object getReportType() {
            return null;
        }

        public Long getTemplateId() {
            return null;
        }

        public Object getOrgNumber() {
            return null;
        }

        public long getProcessId() {
            return 0L;
        }

        public Object getTemplateName() {
            return null;
        }

        public Long getTemplateType() {
            return null;
        }

        public long getParentId() {
            return 0L;
        }

        public String getSubTaskNumber() {
            return null;
        }

        public Object getTemplateNumber() {
            return null;
        }
    }

    public static class ExcelReportOtherInfo {

        public ExcelReportOtherInfo() {
        }

        public void setReportStatus(Object status) {
        }

        public void setSubmitOrgId(Object longValue) {
        }

        public void setSubmitOrgNumber(Object string) {
        }

        public void setSubmitOrgName(Object string) {
        }

        public void setSubmitor(Object submitUserName) {
        }
    }
}

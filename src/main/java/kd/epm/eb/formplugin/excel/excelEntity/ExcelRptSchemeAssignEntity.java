package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelRptSchemeAssignEntity {

    public ExcelRptSchemeAssignEntity() {
    }

    public void setModelId(Long modelId) {
    }

    public void setId(Object longValue) {
    }

    public void setName(Object string) {
    }

    public void setSchemeId(Object longValue) {
    }

    public void setSchemeNumber(Object string) {
    }

    public void setSchemeName(Object string) {
    }

    public void setOrgViewId(Object longValue) {
    }

    public void setOrgViewNumber(Object string) {
    }

    public void setOrgViewName(Object string) {
    }

    public void setPeriodId(Object longValue) {
    }

    public void setPeriodNumber(Object string) {
    }

    public void setPeriodName(Object string) {
    }

    public void setDatatypeId(Object longValue) {
    }

    public void setDatatypeNumber(Object string) {
    }

    public void setDatatypeName(Object string) {
    }

    public void setVersionId(Object longValue) {
    }

    public void setVersionNumber(Object string) {
    }

    public void setVersionName(Object string) {
    }

    public void setBizmodelId(Object longValue) {
    }

    public void setBizmodelNumber(Object string) {
    }

    public void setBizmodelName(Object string) {
    }

    public void setLastAssignTime(Object date) {
    }
}

package kd.epm.eb.formplugin.report.query;

public class FilterParamPOJO {

    public FilterParamPOJO() {
    }

    public Object getVersionId() {
        return null;
    }

    public Object getDataTypeId() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setVersionId(Object longValue) {
    }

    public void setDataTypeId(Object longValue) {
    }

    public Object getModelId() {
        return null;
    }

    public Object getBusinessId() {
        return null;
    }

    public Object getOrgId() {
        return null;
    }

    public Object getPeriodId() {
        return null;
    }

    public boolean getAll() {
        return false;
    }

    public boolean getPrepared() {
        return false;
    }

    public boolean getReadonly() {
        return false;
    }

    public boolean getChecked() {
        return false;
    }

    public boolean getSubmitted() {
        return false;
    }

    public boolean getNotprepared() {
        return false;
    }

    public boolean getIncomplete() {
        return false;
    }

    public void setBusinessId(Object longValue) {
    }

    public void setOrgId(Object idFormDynamicObject) {
    }

    public void setPeriodId(Object idFormDynamicObject) {
    }

    public void setAll(Object object) {
    }

    public void setNotprepared(Object object) {
    }

    public void setPrepared(Object object) {
    }

    public void setSubmitted(Object object) {
    }

    public void setChecked(Object object) {
    }

    public void setReadonly(Object object) {
    }

    public void setIncomplete(Object object) {
    }
}

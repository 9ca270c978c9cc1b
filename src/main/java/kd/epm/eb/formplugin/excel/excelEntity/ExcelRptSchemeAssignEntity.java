/*
 * Carries one report scheme assignment to the Excel add-in. It has its own id and name, then id,
 * number and name triples for the scheme, org view, period, data type, version and business model,
 * plus the last assign time. All fields are set through setters, and nothing can be read back.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelRptSchemeAssignEntity {

    /**
     * modelId is the one typed field; everything else is Object and stored unchecked.
     */
    private Long modelId;

    /**
     * id and name describe the assignment itself, separate from the scheme triple that follows.
     */
    private Object id;

    private Object name;

    private Object schemeId;

    private Object schemeNumber;

    private Object schemeName;

    /**
     * Each triple from here on stores id, number and name side by side; setting one of the three
     * does not fill the others.
     */
    private Object orgViewId;

    private Object orgViewNumber;

    private Object orgViewName;

    private Object periodId;

    private Object periodNumber;

    private Object periodName;

    private Object datatypeId;

    private Object datatypeNumber;

    private Object datatypeName;

    private Object versionId;

    private Object versionNumber;

    private Object versionName;

    private Object bizmodelId;

    private Object bizmodelNumber;

    private Object bizmodelName;

    /**
     * This field is an Object even though its setter's parameter is named date.
     */
    private Object lastAssignTime;

    /**
     * Leaves every field null, modelId included.
     */
    public ExcelRptSchemeAssignEntity() {
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setId(Object longValue) {
        this.id = longValue;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setSchemeId(Object longValue) {
        this.schemeId = longValue;
    }

    public void setSchemeNumber(Object string) {
        this.schemeNumber = string;
    }

    public void setSchemeName(Object string) {
        this.schemeName = string;
    }

    public void setOrgViewId(Object longValue) {
        this.orgViewId = longValue;
    }

    public void setOrgViewNumber(Object string) {
        this.orgViewNumber = string;
    }

    public void setOrgViewName(Object string) {
        this.orgViewName = string;
    }

    public void setPeriodId(Object longValue) {
        this.periodId = longValue;
    }

    public void setPeriodNumber(Object string) {
        this.periodNumber = string;
    }

    public void setPeriodName(Object string) {
        this.periodName = string;
    }

    public void setDatatypeId(Object longValue) {
        this.datatypeId = longValue;
    }

    public void setDatatypeNumber(Object string) {
        this.datatypeNumber = string;
    }

    public void setDatatypeName(Object string) {
        this.datatypeName = string;
    }

    public void setVersionId(Object longValue) {
        this.versionId = longValue;
    }

    public void setVersionNumber(Object string) {
        this.versionNumber = string;
    }

    public void setVersionName(Object string) {
        this.versionName = string;
    }

    public void setBizmodelId(Object longValue) {
        this.bizmodelId = longValue;
    }

    public void setBizmodelNumber(Object string) {
        this.bizmodelNumber = string;
    }

    public void setBizmodelName(Object string) {
        this.bizmodelName = string;
    }

    public void setLastAssignTime(Object date) {
        this.lastAssignTime = date;
    }
}

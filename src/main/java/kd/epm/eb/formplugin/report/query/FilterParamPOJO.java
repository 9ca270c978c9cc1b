/*
 * Carries a query filter: a model id as Long, the version, data type, business, organisation and
 * period ids as untyped Objects, and seven boolean flags. There is no logic: each setter stores
 * its argument and each getter returns it. The flags are read through get-prefixed methods rather
 * than is-prefixed ones.
 */
package kd.epm.eb.formplugin.report.query;

public class FilterParamPOJO {

    private Long modelId;

    /**
     * Typed Object, so whatever value the caller sets comes back unchanged; readers must cast or
     * convert it, and null stays null.
     */
    private Object versionId;

    private Object dataTypeId;

    private Object businessId;

    private Object orgId;

    private Object periodId;

    /**
     * Every flag starts false, as Java defaults boolean fields, until its setter runs.
     */
    private boolean all;

    private boolean notprepared;

    private boolean prepared;

    private boolean submitted;

    private boolean checked;

    private boolean readonly;

    private boolean incomplete;

    public FilterParamPOJO() {
    }

    public Object getVersionId() {
        return versionId;
    }

    public Object getDataTypeId() {
        return dataTypeId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setVersionId(Object longValue) {
        this.versionId = longValue;
    }

    public void setDataTypeId(Object longValue) {
        this.dataTypeId = longValue;
    }

    public Long getModelId() {
        return modelId;
    }

    public Object getBusinessId() {
        return businessId;
    }

    public Object getOrgId() {
        return orgId;
    }

    public Object getPeriodId() {
        return periodId;
    }

    public boolean getAll() {
        return all;
    }

    public boolean getPrepared() {
        return prepared;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public boolean getChecked() {
        return checked;
    }

    public boolean getSubmitted() {
        return submitted;
    }

    public boolean getNotprepared() {
        return notprepared;
    }

    public boolean getIncomplete() {
        return incomplete;
    }

    public void setBusinessId(Object longValue) {
        this.businessId = longValue;
    }

    public void setOrgId(Object idFormDynamicObject) {
        this.orgId = idFormDynamicObject;
    }

    public void setPeriodId(Object idFormDynamicObject) {
        this.periodId = idFormDynamicObject;
    }

    public void setAll(boolean object) {
        this.all = object;
    }

    public void setNotprepared(boolean object) {
        this.notprepared = object;
    }

    public void setPrepared(boolean object) {
        this.prepared = object;
    }

    public void setSubmitted(boolean object) {
        this.submitted = object;
    }

    public void setChecked(boolean object) {
        this.checked = object;
    }

    public void setReadonly(boolean object) {
        this.readonly = object;
    }

    public void setIncomplete(boolean object) {
        this.incomplete = object;
    }
}

// Stand-in, not the real class: only what this project calls; holds the ids of the lock page's selections by field name
// (period, version, datatype, audittrail, dimensionview = the view); two are equal when their period, version, data type
// and audit trail ids are.
package kd.epm.eb.common.bgmddatalock;

public class DataLockPageUserSelect {

    private final java.util.Map<String, Object> ids = new java.util.HashMap<>();

    public DataLockPageUserSelect() {
    }

    public DataLockPageUserSelect(Long yearId, Long versionId, Long datatypeId, Long audittrailId) {
        ids.put("period", yearId);
        ids.put("version", versionId);
        ids.put("datatype", datatypeId);
        ids.put("audittrail", audittrailId);
    }

    public Object getPeriod() {
        return ids.get("period");
    }

    public Object getVersion() {
        return ids.get("version");
    }

    public Object getDataType() {
        return ids.get("datatype");
    }

    public Object getAuditTrail() {
        return ids.get("audittrail");
    }

    public long getViewId() {
        return ids.get("dimensionview") instanceof Number ? ((Number) ids.get("dimensionview")).longValue() : 0L;
    }

    public void putByPropertyName(String property, Object longValue) {
        ids.put(property, longValue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataLockPageUserSelect && java.util.Objects.equals(getPeriod(), ((DataLockPageUserSelect) o).getPeriod())
                && java.util.Objects.equals(getVersion(), ((DataLockPageUserSelect) o).getVersion())
                && java.util.Objects.equals(getDataType(), ((DataLockPageUserSelect) o).getDataType())
                && java.util.Objects.equals(getAuditTrail(), ((DataLockPageUserSelect) o).getAuditTrail());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(getPeriod(), getVersion(), getDataType(), getAuditTrail());
    }

}

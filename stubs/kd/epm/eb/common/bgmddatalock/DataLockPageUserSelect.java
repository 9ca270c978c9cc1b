// Stand-in, not the real class: only what this project calls; holds the ids of the lock page's selections by field name
// (period, version, datatype, audittrail, dimensionview = the view).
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

}

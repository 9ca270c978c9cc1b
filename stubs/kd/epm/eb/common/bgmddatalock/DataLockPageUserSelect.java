// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.bgmddatalock;

public class DataLockPageUserSelect {

    public DataLockPageUserSelect() {
    }

    public DataLockPageUserSelect(Long yearId, Long versionId, Long datatypeId, Long audittrailId) {
    }

    public Object getPeriod() {
        return null;
    }

    public Object getVersion() {
        return null;
    }

    public Object getDataType() {
        return null;
    }

    public Object getAuditTrail() {
        return null;
    }

    public long getViewId() {
        return 0L;
    }

    public void putByPropertyName(String property, Object longValue) {
    }
}

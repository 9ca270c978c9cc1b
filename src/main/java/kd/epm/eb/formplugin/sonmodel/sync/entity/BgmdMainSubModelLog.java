/*
 * Holds one sync-log entry. Its fields are set once through the constructor, and only the failure
 * reason can be added afterwards.
 */
package kd.epm.eb.formplugin.sonmodel.sync.entity;

import java.util.Date;

/**
 * One line of the sub-model sync log (bgmd_submodelsync_log).
 */
public class BgmdMainSubModelLog {

    /**
     * The id of the log line itself, distinct from the main-model and sub-model ids.
     */
    private Long id;
    private Long mainModelId;
    private Long subModelId;
    private String moduleName;
    private String syncbasedata;
    /**
     * Typed as Object, so callers may store either a String or a numeric number.
     */
    private Object number;
    private Date syncDate;
    private String syncStatus;
    private Long syncUserId;
    /**
     * Left null by the constructor and filled only when a sync fails, through setSyncfailedreason.
     */
    private String syncfailedreason;

    public BgmdMainSubModelLog() {
    }

    /**
     * Sets every field except the failure reason, which is added separately after a failure.
     */
    public BgmdMainSubModelLog(Long id, Long mainModelId, Long subModelId, String moduleName, String syncbasedata, Object number, Date syncDate, String syncStatus, Long syncUserId) {
        this.id = id;
        this.mainModelId = mainModelId;
        this.subModelId = subModelId;
        this.moduleName = moduleName;
        this.syncbasedata = syncbasedata;
        this.number = number;
        this.syncDate = syncDate;
        this.syncStatus = syncStatus;
        this.syncUserId = syncUserId;
    }

    public void setSyncfailedreason(String exceptionInfo) {
        this.syncfailedreason = exceptionInfo;
    }

    public String getSyncfailedreason() {
        return syncfailedreason;
    }

    public Long getId() {
        return id;
    }

    public Long getMainModelId() {
        return mainModelId;
    }

    public Long getSubModelId() {
        return subModelId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getSyncbasedata() {
        return syncbasedata;
    }

    public Object getNumber() {
        return number;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public Long getSyncUserId() {
        return syncUserId;
    }
}

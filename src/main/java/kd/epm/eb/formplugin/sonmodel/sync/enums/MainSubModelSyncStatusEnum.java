package kd.epm.eb.formplugin.sonmodel.sync.enums;

public enum MainSubModelSyncStatusEnum {
    SYNC_SUCCESS_PART, SYNC_SUCCESS, SYNC_FAILED;

    public String getCode() {
        return null;
    }
}

package kd.epm.eb.formplugin.sonmodel.sync.enums;

/**
 * Sync status saved on a sub model (epm_model.syncstatus) after a sync from its main model.
 */
public enum MainSubModelSyncStatusEnum {
    /**
     * The code is the value kept in epm_model.syncstatus, so saved sub-models depend on "1" to "3"
     * keeping their meaning.
     */
    SYNC_SUCCESS("1"), SYNC_SUCCESS_PART("2"), SYNC_FAILED("3");

    private final String code;

    MainSubModelSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package kd.epm.eb.formplugin.sonmodel.sync.enums;

/**
 * The kind of change a sub-model sync applies to one data item; the number goes into the sync log.
 */
public enum MainSubModelSyncTypeEnum {
    SYNC_EMPTY("0", "empty"),
    SYNC_ADD("1", "add"),
    SYNC_DELETE("2", "delete"),
    SYNC_MODIFY("3", "modify"),
    SYNC_MODIFY_ADD("4", "modifyadd");

    /**
     * code is a one-digit string from "0" to "4" and number is the word written to the sync log;
     * keep both unique across the constants.
     */
    private final String code;
    private final String number;

    MainSubModelSyncTypeEnum(String code, String number) {
        this.code = code;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getCode() {
        return code;
    }
}

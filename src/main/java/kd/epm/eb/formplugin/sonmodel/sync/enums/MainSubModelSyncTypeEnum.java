package kd.epm.eb.formplugin.sonmodel.sync.enums;

public enum MainSubModelSyncTypeEnum {
    SYNC_EMPTY;

    public static Object SYNC_DELETE;

    public static Object SYNC_ADD;

    public static Object SYNC_MODIFY;

    public static Object SYNC_MODIFY_ADD;

    public Object getNumber() {
        return null;
    }

    public Object getCode() {
        return null;
    }
}

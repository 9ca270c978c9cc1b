package kd.epm.eb.formplugin.sonmodel.sync.constant;

public enum BgmdMainSubModelSyncConstant {
    CHANGE_TYPE_DESC_MAP;

    public String get(String syncStatus) {
        return null;
    }
}

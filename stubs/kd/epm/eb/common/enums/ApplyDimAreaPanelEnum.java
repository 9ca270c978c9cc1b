// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum ApplyDimAreaPanelEnum {
    MAIN, BIZ;

    public String getColEntry() {
        return null;
    }

    public String getColEntryColumnName() {
        return null;
    }

    public String getColEntryColumnKey() {
        return null;
    }

    public String getFormulaControlKey() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getColumnCategory() {
        return null;
    }

    public String getShowEntryKey() {
        return null;
    }

    public static ApplyDimAreaPanelEnum getAreaPanelEnumByNumber(String string) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; the numbers main/biz (the business entries' keys start with biz) and
// the column categories h/e (what a bill's main and business columns carry) are stand-in values.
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
        return this == MAIN ? "main" : "biz";
    }

    public String getColumnCategory() {
        return this == MAIN ? "h" : "e";
    }

    public String getShowEntryKey() {
        return null;
    }

    public static ApplyDimAreaPanelEnum getAreaPanelEnumByNumber(String string) {
        return null;
    }
}

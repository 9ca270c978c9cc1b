// Stand-in, not the real class: only what this project calls, with plain defaults; the numbers main/biz (the business entries' keys start with biz) and
// the column categories h/e (what a bill's main and business columns carry) are stand-in values; the show entries mainentryentity/bizentryentity are the
// keys the bills read a column list's entity info by; the column card entry's keys (<number>_colentry, _colname, _colkey, _formula) are chosen.
package kd.epm.eb.common.enums;

public enum ApplyDimAreaPanelEnum {
    MAIN, BIZ;

    public String getColEntry() {
        return getNumber() + "_colentry";
    }

    public String getColEntryColumnName() {
        return getNumber() + "_colname";
    }

    public String getColEntryColumnKey() {
        return getNumber() + "_colkey";
    }

    public String getFormulaControlKey() {
        return getNumber() + "_formula";
    }

    public String getNumber() {
        return this == MAIN ? "main" : "biz";
    }

    public String getColumnCategory() {
        return this == MAIN ? "h" : "e";
    }

    public String getShowEntryKey() {
        return getNumber() + "entryentity";
    }

    public static ApplyDimAreaPanelEnum getAreaPanelEnumByNumber(String number) {
        for (ApplyDimAreaPanelEnum panel : values()) {
            if (panel.getNumber().equals(number)) {
                return panel;
            }
        }
        return null;
    }
}

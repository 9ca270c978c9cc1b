// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum QuickAnalyzeActionEnum {
    YEAR_ON_YEAR, MONTH_ON_MONTH, RATIO_COL, RATIO_ROW, RATIO_SHEET, RATIO_CURCOL_DMEM, RATIO_CURROW_DMEM, RATIO_CURSHEET_DMEM, RANK_COL, RANK_ROW, RANK_SHEET, RANK_CURCOL_DMEM, RANK_CURROW_DMEM, RANK_CURSHEET_DMEM, VERSION_COMPARE;

    public static String getNameByNumber(String funcInExpr) {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }
}

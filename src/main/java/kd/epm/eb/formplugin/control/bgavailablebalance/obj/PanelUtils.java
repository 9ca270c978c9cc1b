package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

public class PanelUtils {

    public static Object getCaptionCalData() {
        return null;
    }

    public static Object getCaptionCalProcess() {
        return null;
    }

    public static String getRemarkAddmonthMore() {
        return null;
    }

    public static String getRemarkAddmonthLess() {
        return null;
    }

    public static String getRemarkAddMonthByHalfYearMore() {
        return null;
    }

    public static String getRemarkAddMonthByHalfYearLess() {
        return null;
    }

    public static String getRemarkAddMonthByQuarterMore() {
        return null;
    }

    public static String getRemarkAddMonthByQuarterLess() {
        return null;
    }

    public static String getRemarkAddQuarterMore() {
        return null;
    }

    public static String getRemarkAddQuarterLess() {
        return null;
    }

    public static String getRemarkMonth() {
        return null;
    }

    public static String getRemarkYear() {
        return null;
    }

    public static String getRemarkQuarter() {
        return null;
    }

    public static String getRemarkHalfyear() {
        return null;
    }

    public static Object getTxtBudget() {
        return null;
    }

    public static Object getTxtCurrentBudget() {
        return null;
    }

    public static String getTxtBracket(Object object) {
        return null;
    }

    public static Object getTitleBo() {
        return null;
    }

    public static Object getTitleAc() {
        return null;
    }

    public static Object getTxtStatistics() {
        return null;
    }

    public static Object getTitleAccount() {
        return null;
    }

    public static Object getTitleUserdef() {
        return null;
    }

    public static Object getTitlePeriod() {
        return null;
    }

    public static Object getTitleBudget() {
        return null;
    }

    public static Object getTitleCoef() {
        return null;
    }

    public static Object getTitleOcc() {
        return null;
    }

    public static Object getTitleExe() {
        return null;
    }
}

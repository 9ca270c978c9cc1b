/*
 * Returns localized texts for the panel: each method loads its Chinese default text under its own
 * key in the epm-eb-formplugin resource project through ResManager, and keeps no state. Only
 * getTxtBracket builds its text without a resource lookup.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the available-balance detail panel (BalanceCalDetailPlugin, CalcBalanceObj): captions,
 * column titles, and the remark that explains how the balance of each control type is computed.
 */
public class PanelUtils {

    /**
     * Resource project that every key below is looked up in; a key must stay unique within it,
     * since the key selects the translation.
     */
    private static final String RES = "epm-eb-formplugin";

    public static String getCaptionCalData() {
        return ResManager.loadKDString("计算数据", "PanelUtils_0", RES);
    }

    public static String getCaptionCalProcess() {
        return ResManager.loadKDString("计算过程", "PanelUtils_1", RES);
    }

    /**
     * Each More remark differs from its Less twin only by a clause saying that actual amounts
     * already present in periods after the current one are deducted as well.
     */
    public static String getRemarkAddmonthMore() {
        return ResManager.loadKDString("按月累计控制：可用余额 = 截至当期的累计预算数 * 控制系数 - 累计占用数 - 累计执行数，当期之后的期间已有实际数，也计入扣减。", "PanelUtils_2", RES);
    }

    public static String getRemarkAddmonthLess() {
        return ResManager.loadKDString("按月累计控制：可用余额 = 截至当期的累计预算数 * 控制系数 - 累计占用数 - 累计执行数。", "PanelUtils_3", RES);
    }

    /**
     * The half-year and quarter variants follow the same pair pattern, with the budget summed only
     * within the current half-year or quarter up to the current period.
     */
    public static String getRemarkAddMonthByHalfYearMore() {
        return ResManager.loadKDString("半年内按月累计控制：可用余额 = 半年内截至当期的累计预算数 * 控制系数 - 累计占用数 - 累计执行数，当期之后的期间已有实际数，也计入扣减。", "PanelUtils_4", RES);
    }

    public static String getRemarkAddMonthByHalfYearLess() {
        return ResManager.loadKDString("半年内按月累计控制：可用余额 = 半年内截至当期的累计预算数 * 控制系数 - 累计占用数 - 累计执行数。", "PanelUtils_5", RES);
    }

    public static String getRemarkAddMonthByQuarterMore() {
        return ResManager.loadKDString("季度内按月累计控制：可用余额 = 季度内截至当期的累计预算数 * 控制系数 - 累计占用数 - 累计执行数，当期之后的期间已有实际数，也计入扣减。", "PanelUtils_6", RES);
    }

    public static String getRemarkAddMonthByQuarterLess() {
        return ResManager.loadKDString("季度内按月累计控制：可用余额 = 季度内截至当期的累计预算数 * 控制系数 - 累计占用数 - 累计执行数。", "PanelUtils_7", RES);
    }

    /**
     * The quarterly cumulative pair sums the budget up to the current quarter rather than the
     * current month.
     */
    public static String getRemarkAddQuarterMore() {
        return ResManager.loadKDString("按季累计控制：可用余额 = 截至当季的累计预算数 * 控制系数 - 累计占用数 - 累计执行数，当季之后的期间已有实际数，也计入扣减。", "PanelUtils_8", RES);
    }

    public static String getRemarkAddQuarterLess() {
        return ResManager.loadKDString("按季累计控制：可用余额 = 截至当季的累计预算数 * 控制系数 - 累计占用数 - 累计执行数。", "PanelUtils_9", RES);
    }

    /**
     * Single-period remarks (month, year, quarter, half-year) use only the amounts of that one
     * period, with no cumulative sum.
     */
    public static String getRemarkMonth() {
        return ResManager.loadKDString("按月控制：可用余额 = 当月预算数 * 控制系数 - 当月占用数 - 当月执行数。", "PanelUtils_10", RES);
    }

    public static String getRemarkYear() {
        return ResManager.loadKDString("按年控制：可用余额 = 全年预算数 * 控制系数 - 全年占用数 - 全年执行数。", "PanelUtils_11", RES);
    }

    public static String getRemarkQuarter() {
        return ResManager.loadKDString("按季控制：可用余额 = 当季预算数 * 控制系数 - 当季占用数 - 当季执行数。", "PanelUtils_12", RES);
    }

    public static String getRemarkHalfyear() {
        return ResManager.loadKDString("按半年控制：可用余额 = 当前半年预算数 * 控制系数 - 当前半年占用数 - 当前半年执行数。", "PanelUtils_13", RES);
    }

    public static String getTxtBudget() {
        return ResManager.loadKDString("预算数", "PanelUtils_14", RES);
    }

    /**
     * Distinct from getTxtBudget: this text names the budget of the current period.
     */
    public static String getTxtCurrentBudget() {
        return ResManager.loadKDString("本期预算数", "PanelUtils_15", RES);
    }

    /** The text in round brackets, e.g. a negative amount or an account number. */
    public static String getTxtBracket(Object text) {
        // Plain string concatenation, so -5 gives "(-5)" and null gives "(null)".
        return "(" + text + ")";
    }

    public static String getTitleBo() {
        return ResManager.loadKDString("预算占用数", "PanelUtils_16", RES);
    }

    public static String getTitleAc() {
        return ResManager.loadKDString("实际数变动", "PanelUtils_17", RES);
    }

    public static String getTxtStatistics() {
        return ResManager.loadKDString("合计", "PanelUtils_18", RES);
    }

    public static String getTitleAccount() {
        return ResManager.loadKDString("科目", "PanelUtils_19", RES);
    }

    public static String getTitleUserdef() {
        return ResManager.loadKDString("自定义维度", "PanelUtils_20", RES);
    }

    public static String getTitlePeriod() {
        return ResManager.loadKDString("期间", "PanelUtils_21", RES);
    }

    /**
     * Same default text as getTxtBudget but under another key, so the two can be translated
     * separately.
     */
    public static String getTitleBudget() {
        return ResManager.loadKDString("预算数", "PanelUtils_22", RES);
    }

    public static String getTitleCoef() {
        return ResManager.loadKDString("控制系数", "PanelUtils_23", RES);
    }

    public static String getTitleOcc() {
        return ResManager.loadKDString("占用数", "PanelUtils_24", RES);
    }

    /**
     * Looked up under PanelUtils_27, so changing the key loses the texts stored under it.
     */
    public static String getTitleExe() {
        return ResManager.loadKDString("执行数", "PanelUtils_27", RES);
    }
}

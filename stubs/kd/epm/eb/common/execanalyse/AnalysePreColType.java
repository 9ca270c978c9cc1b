// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

public enum AnalysePreColType {
    OCCUPY, EXECUTE, INIT_ACTUAL, BUD_OCCUPY, AMOUNT_TOTAL, BUD_ACT_RATE, CONTROL_BALANCE, BALANCE;

    public static AnalysePreColType getColByNumber(Object number) {
        return null;
    }

    public boolean getCanCalculate() {
        return false;
    }

    public String getNumber() {
        return null;
    }
}

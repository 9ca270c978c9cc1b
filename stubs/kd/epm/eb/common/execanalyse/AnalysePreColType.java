// Stand-in, not the real class: only what this project calls, with plain defaults; a preset column's number is its name in
// lower case (getColByNumber finds it by that number).
package kd.epm.eb.common.execanalyse;

public enum AnalysePreColType {
    OCCUPY, EXECUTE, INIT_ACTUAL, BUD_OCCUPY, AMOUNT_TOTAL, BUD_ACT_RATE, CONTROL_BALANCE, BALANCE;

    public static AnalysePreColType getColByNumber(Object number) {
        for (AnalysePreColType type : values()) {
            if (type.getNumber().equals(number)) {
                return type;
            }
        }
        return null;
    }

    public boolean getCanCalculate() {
        return false;
    }

    public String getNumber() {
        return name().toLowerCase();
    }
}

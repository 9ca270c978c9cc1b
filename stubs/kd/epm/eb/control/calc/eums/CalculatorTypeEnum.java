// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.calc.eums;

public enum CalculatorTypeEnum {
    RATE, BALANCE, ACTUAL, BUDGET, RATE_OLD;

    public static Object getWaringTypes() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}

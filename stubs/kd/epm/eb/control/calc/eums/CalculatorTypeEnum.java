// Stand-in, not the real class: calculator types; number is the lower-case name, index the position; warnings use all but RATE_OLD.
package kd.epm.eb.control.calc.eums;

public enum CalculatorTypeEnum {
    RATE, BALANCE, ACTUAL, BUDGET, RATE_OLD;

    public static java.util.List<CalculatorTypeEnum> getWaringTypes() {
        java.util.List<CalculatorTypeEnum> types = new java.util.ArrayList<>(java.util.Arrays.asList(values()));
        types.remove(RATE_OLD);
        return types;
    }

    public int getIndex() {
        return ordinal();
    }

    public String getName() {
        return name();
    }

    public String getNumber() {
        return name().toLowerCase();
    }
}

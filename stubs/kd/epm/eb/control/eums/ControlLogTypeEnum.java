// Stand-in, not the real class: only what this project calls; a few log types in the three levels a detail log is drawn in
// (a control menu, a control setting content under it, a log type under that), its number the constant's name.
package kd.epm.eb.control.eums;

public enum ControlLogTypeEnum {
    P_CONTROLRESULT(null, "Control result"), C_CONTROLRESULT("P_CONTROLRESULT", "Check"), CONTROLRESULT("C_CONTROLRESULT", "Result"),
    P_CONTROLSET(null, "Control setting"), C_CONTROLRULE("P_CONTROLSET", "Control rule"), CONTROLRULE("C_CONTROLRULE", "Rule");

    private final String parentnumber;
    private final String alias;

    ControlLogTypeEnum(String parentnumber, String alias) {
        this.parentnumber = parentnumber;
        this.alias = alias;
    }

    public Object getParentnumber() {
        return parentnumber;
    }

    public String getNumber() {
        return name();
    }

    public static ControlLogTypeEnum valueOfNumber(Object key) {
        return java.util.Arrays.stream(values()).filter(t -> t.name().equals(key)).findFirst().orElse(null);
    }

    public String getAlias() {
        return alias;
    }

    public static ControlLogTypeEnum valueOfNumberIgnoreCase(Object key) {
        return java.util.Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(String.valueOf(key))).findFirst().orElse(null);
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.eums;

public enum ControlLogTypeEnum {
    CONTROLRESULT, P_CONTROLRESULT;

    public Object getParentnumber() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public static ControlLogTypeEnum valueOfNumber(Object key) {
        return null;
    }

    public String getAlias() {
        return null;
    }

    public static ControlLogTypeEnum valueOfNumberIgnoreCase(Object key) {
        return null;
    }
}

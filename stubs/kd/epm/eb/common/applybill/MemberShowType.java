// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public enum MemberShowType {
    NAME, NUMBER, NAME_NUMBER, SIMPNAME, SIMPNAME_NUMBER;

    public String getProp() {
        return null;
    }

    public static MemberShowType getEnumByValue(String showTypeNumber) {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getDesc() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls; the value is the position from 0 as text (stand-in value),
// getEnumByValue finds its constant, the description is the constant's name; getProp is a plain default.
package kd.epm.eb.common.applybill;

public enum MemberShowType {
    NAME, NUMBER, NAME_NUMBER, SIMPNAME, SIMPNAME_NUMBER;

    public String getProp() {
        return null;
    }

    public static MemberShowType getEnumByValue(String showTypeNumber) {
        for (MemberShowType e : values()) {
            if (e.getValue().equals(showTypeNumber)) {
                return e;
            }
        }
        return null;
    }

    public Object getValue() {
        return String.valueOf(ordinal());
    }

    public Object getDesc() {
        return name();
    }
}

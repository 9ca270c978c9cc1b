// Stand-in, not the real class: only what this project calls; the value and the text are the constant's name, getEnum finds
// the constant of a value.
package kd.epm.eb.common.dataintegration;

public enum CompareSign {
    is_notnull, is_null, in, not_in, equals, not_equals;

    public String getText() {
        return name();
    }

    public Object getVal() {
        return name();
    }

    public static CompareSign getEnum(Object string) {
        for (CompareSign e : values()) {
            if (e.getVal().equals(String.valueOf(string))) {
                return e;
            }
        }
        return null;
    }
}

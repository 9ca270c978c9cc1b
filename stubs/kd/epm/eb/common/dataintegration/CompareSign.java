// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dataintegration;

public enum CompareSign {
    is_notnull, is_null, in, not_in, equals, not_equals;

    public String getText() {
        return null;
    }

    public Object getVal() {
        return null;
    }

    public static CompareSign getEnum(Object string) {
        return null;
    }
}

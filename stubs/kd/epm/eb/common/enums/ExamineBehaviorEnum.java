// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum ExamineBehaviorEnum {
    POSTIL, HINT;

    public static Object FORBID;

    public Object getValue() {
        return null;
    }

    public Object getAlias() {
        return null;
    }
}

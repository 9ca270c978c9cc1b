// Stand-in, not the real class: only what this project calls; each behaviour (a check's effect) has its code, as a check's
// "checkinfluence" holds it, and its name.
package kd.epm.eb.common.enums;

public enum ExamineBehaviorEnum {
    FORBID("1", "禁止"), POSTIL("2", "批注"), HINT("3", "提示");

    private final String value;
    private final String alias;

    ExamineBehaviorEnum(String value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public Object getValue() {
        return value;
    }

    public Object getAlias() {
        return alias;
    }
}

// Stand-in, not the real class: only what this project calls; a type's number is its name.
package kd.epm.eb.common.enums;

public enum ControlMessageTypeEnum {
    BUDGET_NOT_ENOUGH;

    public String getNumber() {
        return name();
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.enums;

public enum PermGroupEnum {
    DATA, MANAGER;

    public String getName() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum SaveCheckTypeEnum {
    EMPTY_CHECK;

    public String getCheckKey() {
        return null;
    }
}

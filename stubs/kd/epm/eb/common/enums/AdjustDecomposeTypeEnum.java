// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum AdjustDecomposeTypeEnum {
    ADJUST, DECOMPOSE, TARGET_DECOMPOSE;

    public String getNumber() {
        return null;
    }
}

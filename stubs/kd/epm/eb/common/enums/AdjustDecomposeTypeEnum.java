// Stand-in, not the real class: only what this project calls; the number is the constant's name (stand-in value).
package kd.epm.eb.common.enums;

public enum AdjustDecomposeTypeEnum {
    ADJUST, DECOMPOSE, TARGET_DECOMPOSE;

    public String getNumber() {
        return name();
    }
}

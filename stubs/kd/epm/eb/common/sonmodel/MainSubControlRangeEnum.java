// Stand-in, not the real class: only what this project calls, with plain defaults; a constant's code is its name.
package kd.epm.eb.common.sonmodel;

public enum MainSubControlRangeEnum {
    part_dim;

    public String getCode() {
        return name();
    }
}

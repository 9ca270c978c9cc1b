// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.sonmodel;

public enum MainSubControlRangeEnum {
    part_dim;

    public String getCode() {
        return null;
    }
}

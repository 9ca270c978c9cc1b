// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose.entity;

public enum DecomposeSchemeType {
    TARGET, ADJUST;

    public Object getValue() {
        return null;
    }
}

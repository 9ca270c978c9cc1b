// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose.entity;

public enum TaskFirstFlag {
    FIRST_FLAG;

    public String getNumber() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getNumber gives the declaration order as text (stand-in values).
package kd.epm.eb.common.decompose.entity;

public enum TaskFirstFlag {
    FIRST_FLAG;

    public String getNumber() {
        return String.valueOf(ordinal()); // stand-in value: the declaration order
    }
}

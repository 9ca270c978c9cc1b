// Stand-in, not the real class: only what this project calls, with plain defaults; getValue gives the declaration order as text (stand-in values).
package kd.epm.eb.common.decompose.entity;

public enum DecomposeAgentEnum {
    RATIO, INPUT, AVG, LAST_PERIOD;

    public String getValue() {
        return String.valueOf(ordinal()); // stand-in value: the declaration order
    }

    public String getName() {
        return name();
    }
}

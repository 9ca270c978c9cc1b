// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose.entity;

public enum DecomposeAgentEnum {
    RATIO, INPUT, AVG, LAST_PERIOD;

    public String getValue() {
        return null;
    }

    public String getName() {
        return null;
    }
}

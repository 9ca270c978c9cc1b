// Stand-in, not the real class: only what this project calls, with plain defaults; getSign gives the declaration order as text (stand-in values).
package kd.epm.eb.common.enums;

public enum AggOprtEnum {
    ADD, SKIP;

    public Object getSign() {
        return String.valueOf(ordinal()); // stand-in value: the declaration order
    }
}

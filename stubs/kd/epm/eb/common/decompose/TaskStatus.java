// Stand-in, not the real class: only what this project calls, with plain defaults; getValue gives the declaration order (stand-in values).
package kd.epm.eb.common.decompose;

public enum TaskStatus {
    WAIT, START, DONE;

    public static Object getTextByValue(Object object) {
        return null;
    }

    public Integer getValue() {
        return ordinal(); // stand-in value: the declaration order
    }

    public Object getText() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose;

public enum TaskStatus {
    WAIT, START, DONE;

    public static Object getTextByValue(Object object) {
        return null;
    }

    public Integer getValue() {
        return 0;
    }

    public Object getText() {
        return null;
    }
}

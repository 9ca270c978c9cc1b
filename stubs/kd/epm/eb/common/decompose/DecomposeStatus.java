// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose;

public enum DecomposeStatus {
    WAIT, NOT_NEED_DECOMPOSE, DONE, START;

    public static String getTextByValue(Object intValue) {
        return null;
    }

    public Integer getValue() {
        return 0;
    }

    public String getText() {
        return null;
    }
}

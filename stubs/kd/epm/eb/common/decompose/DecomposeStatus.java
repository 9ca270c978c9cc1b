// Stand-in, not the real class: only what this project calls, with plain defaults; getValue gives the declaration order (stand-in values), the texts the names.
package kd.epm.eb.common.decompose;

public enum DecomposeStatus {
    WAIT, NOT_NEED_DECOMPOSE, DONE, START;

    public static String getTextByValue(Object intValue) {
        for (DecomposeStatus status : values()) {
            if (String.valueOf(status.ordinal()).equals(String.valueOf(intValue))) {
                return status.name();
            }
        }
        return null;
    }

    public Integer getValue() {
        return ordinal(); // stand-in value: the declaration order
    }

    public String getText() {
        return name();
    }
}

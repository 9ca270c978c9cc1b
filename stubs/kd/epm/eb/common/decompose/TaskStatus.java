// Stand-in, not the real class: only what this project calls, with plain defaults; getValue gives the declaration order (stand-in values), the texts the names.
package kd.epm.eb.common.decompose;

public enum TaskStatus {
    WAIT, START, DONE;

    public static Object getTextByValue(Object value) {
        for (TaskStatus status : values()) {
            if (String.valueOf(status.ordinal()).equals(String.valueOf(value))) {
                return status.name();
            }
        }
        return null;
    }

    public Integer getValue() {
        return ordinal(); // stand-in value: the declaration order
    }

    public Object getText() {
        return name();
    }
}

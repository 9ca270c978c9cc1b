// Stand-in, not the real class: only what this project calls; each button has its own value (Yes 6, as the
// project's "save!6" answers give).
package kd.bos.form;

public enum MessageBoxResult {
    No(7), Yes(6), Cancel(2), OK(1), CUSTOM(8);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The button of this value (null when none has it). */
    public static MessageBoxResult of(int value) {
        for (MessageBoxResult r : values()) {
            if (r.value == value) {
                return r;
            }
        }
        return null;
    }

    public static class Yes {
    }

    public static class Cancel {
    }

    public static class No {
    }
}

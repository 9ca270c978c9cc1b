// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public enum MessageBoxResult {
    No, Yes, Cancel, OK, CUSTOM;

    public int getValue() {
        return 0;
    }

    public static class Yes {
    }

    public static class Cancel {
    }

    public static class No {
    }
}

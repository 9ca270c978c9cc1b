// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public enum ConfirmTypes {
    Default;

    public static Object Save;

    public Object getValue() {
        return null;
    }

    public static class Default {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, None;

    public static Object YesNo;

    public static Object OK;

    public static Object YesNoCancel;

    public Object getValue() {
        return null;
    }

    public static class None {
    }
}

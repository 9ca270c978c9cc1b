// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, InContainer, Modal, Floating, NewWindow;

    public static Object NewTabPage;

    public static Object forValue(int value) { // the show type of that value (getValue), else null
        return value >= 0 && value < values().length ? values()[value] : null;
    }

    public int getValue() {
        return ordinal();
    }
}

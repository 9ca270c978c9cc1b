package kd.epm.eb.formplugin.rpa.constant;

public class RpaEntityRefEnum {

    public static Object getRpaEntityRefByNumber(Object string) {
        return null;
    }

    public static Object getRpaEntityRefByName(String type) {
        return null;
    }

    public static Object values() {
        return null;
    }
}

package kd.epm.eb.formplugin.control.controlprocess.replace;

public class SimpleObject {

    public SimpleObject() {
    }

    public SimpleObject(Object longValue, Object string, Object showNumber) {
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getId() {
        return null;
    }
}

package kd.epm.eb.formplugin.control.controlprocess.replace;

public class BillObject {

    public BillObject() {
    }

    public BillObject(Long longValue, String string, String string2, boolean flag) {
    }

    public Long getId() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public boolean isFormouter() {
        return false;
    }
}

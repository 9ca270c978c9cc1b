package kd.epm.eb.formplugin.paramter;

public class ControlParameterModel {

    public ControlParameterModel() {
    }

    public ControlParameterModel(Object longValue, Object booleanValue, Object booleanValue2, Object booleanValue3, Object longValue2, Object booleanValue4, Object string, Object string2, Object string3) {
    }

    public Object getOrgnumber() {
        return null;
    }

    public Object isIsinfluential() {
        return null;
    }

    public Object getLongnumber() {
        return null;
    }

    public Object isShowebbalance() {
        return null;
    }

    public Object isShowcheckmempermission() {
        return null;
    }

    public Object isShowbeyondmessage() {
        return null;
    }

    public Object getOrgid() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getParent() {
        return null;
    }
}

package kd.epm.eb.formplugin.sonmodel.entity;

public class MainSubControlMsg {

    public MainSubControlMsg() {
    }

    public MainSubControlMsg(Object object) {
    }

    public Object getControlType() {
        return null;
    }
}

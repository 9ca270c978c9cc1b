package kd.epm.eb.formplugin.dataintegration.entity;

public class ModelDimMemberMapObj {

    public void setState(boolean flag) {
    }

    public Object getSrcmembernumber() {
        return null;
    }

    public Object getTarmembernumber() {
        return null;
    }

    public Object getSrcmembername() {
        return null;
    }

    public Object getTarmembername() {
        return null;
    }

    public Object getState() {
        return null;
    }
}

package kd.epm.eb.formplugin.dataintegration.entity;

public class ModelDimMemberMapObj {

    private boolean state;

    private Object srcmembernumber;

    private Object tarmembernumber;

    private Object srcmembername;

    private Object tarmembername;

    public void setState(boolean flag) {
        this.state = flag;
    }

    public Object getSrcmembernumber() {
        return srcmembernumber;
    }

    public Object getTarmembernumber() {
        return tarmembernumber;
    }

    public Object getSrcmembername() {
        return srcmembername;
    }

    public Object getTarmembername() {
        return tarmembername;
    }

    public boolean getState() {
        return state;
    }
}

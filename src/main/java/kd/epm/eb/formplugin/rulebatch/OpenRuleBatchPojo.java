package kd.epm.eb.formplugin.rulebatch;

public class OpenRuleBatchPojo {

    public OpenRuleBatchPojo() {
    }

    public Object getModelIdLong() {
        return null;
    }

    public void setModelIdLong(Object modelIdLong) {
    }

    public void setRuleBatchIdLong(Object longValue) {
    }

    public Object getTypeString() {
        return null;
    }

    public Object getRuleBatchIdLong() {
        return null;
    }

    public void setTypeString(Object object) {
    }
}

package kd.epm.eb.formplugin.reportscheme.constant;

public enum EnterPageFromEnum {
    APPROVE, MSGAPPROVE, NORMAL;

    public Object getCode() {
        return null;
    }
}

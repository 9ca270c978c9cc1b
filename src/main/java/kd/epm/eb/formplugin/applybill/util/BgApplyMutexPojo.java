package kd.epm.eb.formplugin.applybill.util;

public class BgApplyMutexPojo {

    public BgApplyMutexPojo() {
    }

    public Object getUserId() {
        return null;
    }

    public Object getUserIP() {
        return null;
    }

    public Object getApprovalId() {
        return null;
    }

    public Object getUserName() {
        return null;
    }

    public void setUserId(String string) {
    }

    public void setUserIP(String loginIP) {
    }

    public void setApprovalId(Object object) {
    }

    public void setUserName(Object string) {
    }
}

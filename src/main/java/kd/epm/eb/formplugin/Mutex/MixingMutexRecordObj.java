package kd.epm.eb.formplugin.Mutex;

public class MixingMutexRecordObj {

    public MixingMutexRecordObj() {
    }

    public Object getRowId() {
        return null;
    }

    public Object getBillType() {
        return null;
    }

    public Object getBillNumber() {
        return null;
    }

    public Object getOpType() {
        return null;
    }

    public Object getNodeNumber() {
        return null;
    }

    public Object getCreator() {
        return null;
    }

    public Object getCreateDate() {
        return null;
    }

    public Object isAuditBill() {
        return null;
    }

    public Object getIpAddress() {
        return null;
    }

    public void setBillNumber(Object string) {
    }

    public void setRowId(Object longValue) {
    }

    public void setCreator(Object longValue) {
    }

    public void setCreateDate(Object date) {
    }

    public void setNodeNumber(Object string) {
    }

    public void setAuditBill(boolean flag) {
    }

    public void setIpAddress(Object string) {
    }

    public void setBillType(Object string) {
    }

    public void setOpType(Object string) {
    }
}

package kd.epm.eb.formplugin.Mutex;

public class MixingMutexRecordObj implements java.io.Serializable {


    private static final long serialVersionUID = 1L;

    private Long rowId;
    private String billType;
    private String billNumber;
    private String opType;
    private String nodeNumber;
    private Long creator;
    private java.util.Date createDate;
    private boolean auditBill;
    private String ipAddress;

    public MixingMutexRecordObj() {
    }

    public Long getRowId() {
        return rowId;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getOpType() {
        return opType;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public Long getCreator() {
        return creator;
    }

    public java.util.Date getCreateDate() {
        return createDate;
    }

    public boolean isAuditBill() {
        return auditBill;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setBillNumber(String string) {
        this.billNumber = string;
    }

    public void setRowId(Long longValue) {
        this.rowId = longValue;
    }

    public void setCreator(Long longValue) {
        this.creator = longValue;
    }

    public void setCreateDate(java.util.Date date) {
        this.createDate = date;
    }

    public void setNodeNumber(String string) {
        this.nodeNumber = string;
    }

    public void setAuditBill(boolean flag) {
        this.auditBill = flag;
    }

    public void setIpAddress(String string) {
        this.ipAddress = string;
    }

    public void setBillType(String string) {
        this.billType = string;
    }

    public void setOpType(String string) {
        this.opType = string;
    }
}

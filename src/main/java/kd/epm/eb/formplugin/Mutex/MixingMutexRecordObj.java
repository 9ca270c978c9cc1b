/*
 * A serializable holder for one record: row id, bill type and number, operation type, node number,
 * creator, creation date, audit flag and IP address. It has only a default constructor and plain
 * getters and setters with no checks, so each field is null (false for the audit flag) until its
 * setter is called.
 */
package kd.epm.eb.formplugin.Mutex;

public class MixingMutexRecordObj implements java.io.Serializable {


    /**
     * Pinned at 1, so deserialization checks this value rather than one computed from the class's
     * fields and methods.
     */
    private static final long serialVersionUID = 1L;

    private Long rowId;
    private String billType;
    private String billNumber;
    private String opType;
    private String nodeNumber;
    private Long creator;
    private java.util.Date createDate;
    /**
     * Primitive, so it reads false before being set, where the Long and object fields read null.
     */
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

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    /**
     * Keeps the caller's Date object itself, not a copy, so later changes to that Date show
     * through getCreateDate.
     */
    public void setCreateDate(java.util.Date createDate) {
        this.createDate = createDate;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public void setAuditBill(boolean auditBill) {
        this.auditBill = auditBill;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}

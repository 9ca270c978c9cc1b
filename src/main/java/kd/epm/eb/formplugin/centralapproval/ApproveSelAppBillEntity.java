package kd.epm.eb.formplugin.centralapproval;

public class ApproveSelAppBillEntity {

    public ApproveSelAppBillEntity() {
    }

    public String getAppBillStatus() {
        return null;
    }

    public Object getSumOrgId() {
        return null;
    }

    public String getSumOrgNumber() {
        return null;
    }

    public Object getSourceBillno() {
        return null;
    }

    public Object getAppBillNo() {
        return null;
    }

    public void setAppBillStatus(Object string) {
    }

    public void setSumOrgNumber(Object string) {
    }

    public void setSumOrgName(Object string) {
    }

    public void setAppBillId(Object appBillId) {
    }

    public Object getAppBillId() {
        return null;
    }

    public void setAppBillNo(Object appBillNo) {
    }

    public void setPkID(Object object) {
    }

    public Object getSumOrgName() {
        return null;
    }

    public void setOrgId(Object orgId) {
    }

    public Object getOrgId() {
        return null;
    }

    public void setOrgNumber(Object orgNumber) {
    }

    public Object getOrgNumber() {
        return null;
    }

    public void setOrgName(Object orgName) {
    }

    public Object getOrgName() {
        return null;
    }

    public Long getPkID() {
        return null;
    }

    public Object getSumOrgLongNumber() {
        return null;
    }

    public Object getParentId() {
        return null;
    }

    public void setSourceBillno(Object applybillno) {
    }

    public void setSumOrgId(Object reportEntityId) {
    }

    public void setParentId(Object parentOrgId) {
    }

    public void setSumOrgLongNumber(Object longNumber) {
    }
}

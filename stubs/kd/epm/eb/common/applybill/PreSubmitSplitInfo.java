// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class PreSubmitSplitInfo {

    public PreSubmitSplitInfo() {
    }

    public void setSplitOrgId(Object decpOrgId) {
    }

    public void setSplitUserIds(Object chargePersonsId) {
    }

    public void setOrderOrgId(Object orderOrgId) {
    }

    public void setBillNumber(String billNumber) {
    }

    public Object getBillNumber() {
        return null;
    }

    public Object getOrderOrgId() {
        return null;
    }

    public Object getSplitOrgId() {
        return null;
    }

    public Object getSplitUserIds() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.Set;

public class DecpBillData {

    public DecpBillData() {
    }

    public boolean isFirstStep() {
        return false;
    }

    public boolean isNotInitedDecpData() {
        return false;
    }

    public Set<Long> getNextStepDecpOrgIds() {
        return null;
    }

    public Long getOrderOrgId() {
        return null;
    }

    public Long getSourceBillId() {
        return null;
    }

    public boolean isSplited() {
        return false;
    }

    public Object getNextStepNumber() {
        return null;
    }

    public void setBillId(Object billId) {
    }

    public void setBillNumber(String billno) {
    }

    public void setSourceBillId(Object sourceBillId) {
    }

    public void setApplySchemeId(Object applySchemeId) {
    }

    public void setOrderOrgNumber(Object orderOrgNumber) {
    }

    public void setOrderOrgId(Object orderOrgId) {
    }

    public void setDecpSchemeId(Object decpSchemeId) {
    }

    public void setFirstStep(Object firstStep) {
    }

    public Long getBillId() {
        return null;
    }

    public void setNotInitedDecpData(boolean notInitedDecpData) {
    }

    public void setSplited(boolean splited) {
    }

    public void setStepNumber(String currentStep) {
    }

    public void setDecpPath(String stepPath) {
    }

    public Object getDecpSchemeId() {
        return null;
    }

    public Object getStepNumber() {
        return null;
    }

    public void setNextStepDecpOrgIds(Set hasNextDecpOrgIds) {
    }

    public void setNextStepNumber(Object number) {
    }

    public long getApplySchemeId() {
        return 0L;
    }

    public Object getDecpPath() {
        return null;
    }
}

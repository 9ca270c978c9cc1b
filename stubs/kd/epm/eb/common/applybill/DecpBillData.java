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

    public void setBillId(Object longValue) {
    }

    public void setBillNumber(String billno) {
    }

    public void setSourceBillId(Object longValue) {
    }

    public void setApplySchemeId(Object longValue) {
    }

    public void setOrderOrgNumber(Object string) {
    }

    public void setOrderOrgId(Object longValue) {
    }

    public void setDecpSchemeId(Object longValue) {
    }

    public void setFirstStep(Object booleanValue) {
    }

    public Long getBillId() {
        return null;
    }

    public void setNotInitedDecpData(boolean flag) {
    }

    public void setSplited(boolean flag) {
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

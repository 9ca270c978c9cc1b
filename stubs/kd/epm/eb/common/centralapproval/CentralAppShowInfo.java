// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its approval chain, the reported and
// referenced bill numbers and the entities it is set (a JSON bean, as pages cache it).
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Set;

public class CentralAppShowInfo {

    public CentralAppShowInfo() {
    }

    public boolean isMainBill() {
        return false;
    }

    public List<ApproveBillConfig> getApproveBillConfigs() {
        return null;
    }

    public String getBillNo() {
        return null;
    }

    public Object getCurPlans() {
        return null;
    }

    public void setStatus(Object number) {
    }

    public void setRejectapprovebillno(Object rejectapprovebillno) {
    }

    public String getRejectapprovebillno() {
        return null;
    }

    public String getRejectNodeName() {
        return null;
    }

    public Object getAppDimMemLevel() {
        return null;
    }

    private Set<String> reportBillNos;
    private Set<String> refedBillNos;
    private Set<Long> entitySet;
    private CentralAppChain centralAppChain;

    public Set<String> getReportBillNos() {
        return reportBillNos;
    }

    public void setReportBillNos(Set<String> reportBillNos) {
        this.reportBillNos = reportBillNos;
    }

    public Object getCurCentralScheme() {
        return null;
    }

    public Set<Long> getTemplates() {
        return null;
    }

    public Set<Long> getEntitySet() {
        return entitySet;
    }

    public Set<Long> getAccountSet() {
        return null;
    }

    public void setHasSubChildren(Object hasSubitems) {
    }

    public void setMainBill(boolean flag) {
    }

    public void setApproveBillConfigs(List configs) {
    }

    public CentralAppChain getCentralAppChain() {
        return centralAppChain;
    }

    public Set<String> getRefedBillNos() {
        return refedBillNos;
    }

    public void setCurPlans(Object planCodeSet) {
    }

    public String getAdjustDimensionNumber() {
        return null;
    }

    public Object getRejectNode() {
        return null;
    }

    public void setBillShowStatus(String billShowStatus) {
    }

    public void setAdjustDimensionNumber(Object centralAppPlan) {
    }

    public void setTemplates(Set set) {
    }

    public void setRejectNode(Object curNode) {
    }

    public void setRejectNodeName(Object currentNodeName) {
    }

    public void setAppDimMemLevel(Object appDimMemLevel) {
    }

    public Long getBizModel() {
        return null;
    }

    public void setEntitySet(Set<Long> childMems) {
        this.entitySet = childMems;
    }

    public void setAccountSet(Set accountSet) {
    }

    public void setBillNo(Object billNo) {
    }

    public String getCentralBillNo() {
        return null;
    }

    public void setRefedBillNos(Set<String> allChildBillNumbers) {
        this.refedBillNos = allChildBillNumbers;
    }

    public void setCentralAppChain(CentralAppChain centralAppChain) {
        this.centralAppChain = centralAppChain;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its approval chain, the reported and
// referenced bill numbers, the entities, the template ids, the approval configs and the (rejected) bill number it is set (a JSON bean, as pages cache it).
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Set;

public class CentralAppShowInfo {

    public CentralAppShowInfo() {
    }

    public boolean isMainBill() {
        return false;
    }

    private List<ApproveBillConfig> approveBillConfigs = new java.util.ArrayList<>();

    public List<ApproveBillConfig> getApproveBillConfigs() {
        return approveBillConfigs;
    }

    private String billNo;
    private String rejectapprovebillno;

    public String getBillNo() {
        return billNo;
    }

    public Object getCurPlans() {
        return null;
    }

    public void setStatus(Object number) {
    }

    public void setRejectapprovebillno(Object rejectapprovebillno) {
        this.rejectapprovebillno = rejectapprovebillno == null ? null : rejectapprovebillno.toString();
    }

    public String getRejectapprovebillno() {
        return rejectapprovebillno;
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
    private Set<Long> templates;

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
        return templates;
    }

    public Set<Long> getEntitySet() {
        return entitySet;
    }

    public Set<Long> getAccountSet() {
        return null;
    }

    public void setHasSubChildren(Object hasSubitems) {
    }

    /**
     * setMainBill ignores its argument, so isMainBill stays false in this stub, unlike the real
     * bean, which returns the flag it was given.
     */
    public void setMainBill(boolean mainBill) {
    }

    public void setApproveBillConfigs(List configs) {
        this.approveBillConfigs = configs;
    }

    public CentralAppChain getCentralAppChain() {
        return centralAppChain;
    }

    public Set<String> getRefedBillNos() {
        return refedBillNos;
    }

    /**
     * setCurPlans, setRejectNode, setRejectNodeName and setAppDimMemLevel drop their values here,
     * so their getters give null, unlike the real bean, which keeps them.
     */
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

    public void setTemplates(Set templateIds) {
        // the ids as Longs (JSON gives small numbers as Integers)
        this.templates = templateIds == null ? null : new java.util.LinkedHashSet<>();
        if (templateIds != null) {
            templateIds.forEach(id -> templates.add(Long.valueOf(String.valueOf(id))));
        }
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
        this.billNo = billNo == null ? null : billNo.toString();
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

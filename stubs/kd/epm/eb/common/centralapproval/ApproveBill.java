// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApproveBill {

    public String getBillNo() {
        return null;
    }

    public List<ApproveBillConfig> getApproveconfig() {
        return null;
    }

    public Long getParentId() {
        return null;
    }

    public boolean isHasSubitems() {
        return false;
    }

    public Long getId() {
        return null;
    }

    public Long getReportEntity() {
        return null;
    }

    public Object getReportScheme() {
        return null;
    }

    public Long getModel() {
        return null;
    }

    public void setSubStatusEnum(Object subStatusEnum) {
    }

    public void setHasSubitems(boolean hasSubitems) {
    }

    public List<ApproveBillEntry> getApproveBillEntries() {
        return null;
    }

    public Object getYear() {
        return null;
    }

    public Object getVersion() {
        return null;
    }

    public Object getDatatype() {
        return null;
    }

    public boolean isMainbill() {
        return false;
    }

    public AppBillStatusEnum getBillStatus() {
        return null;
    }

    public void setCurNode(String curNode) {
    }

    public Object getBizModelId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getModifier() {
        return null;
    }

    public Object getCreateDate() {
        return null;
    }

    public Object getModifyDate() {
        return null;
    }

    public Object getCentralorg() {
        return null;
    }

    public Object getCreator() {
        return null;
    }

    public Map<Long, Set<String>> getCentralProcessPlan() {
        return null;
    }

    public Object setBillStatus(Object billStatus) {
        return null;
    }

    public void setCentralWaitPlan(HashSet centralWaitPlan) {
    }
}

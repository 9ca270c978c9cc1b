// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Map;

public class AppAdjustRecord {

    public Map<String, Long> getDimMemberMap() {
        return null;
    }

    public List<AdjustRecordColInfo> getColDataInfos() {
        return null;
    }

    public String getApproveBill() {
        return null;
    }

    public Object getApproveTime() {
        return null;
    }

    public Object getNodeNumber() {
        return null;
    }

    public Long getModel() {
        return null;
    }

    public Long getTemplate() {
        return null;
    }

    public String getRejectBillNo() {
        return null;
    }

    public Object getOrg() {
        return null;
    }

    public Object getApprover() {
        return null;
    }

    public Object getAdjustType() {
        return null;
    }

    public Object getNodeName() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;

public class ApprovePlan {

    public ApprovePlan() {
    }

    public void setAppDimMemLevel(List appDimMemLevel) {
    }

    public List<Long> getCentralPlans() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public boolean isCenApprove() {
        return false;
    }

    public Map<ApproverTypeEnum, List<ApproverDto>> getApprovers() {
        return null;
    }
}

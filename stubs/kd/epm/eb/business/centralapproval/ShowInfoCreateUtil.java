// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.centralapproval;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.permission.enums.DimMembPermType;

public class ShowInfoCreateUtil {

    public static ShowInfoCreateUtil getInstance() {
        return new ShowInfoCreateUtil();
    }

    public CentralAppShowInfo createShowInfo(ApproveBill approveBill, Object curPlans, Set templateIds, DimMembPermType dimMembPermType) {
        return null;
    }

    public Map<String, Set<Long>> getAppDimMemLevel(CentralAppShowInfo showInfo, ApproveBill approveBill, List result) {
        return null;
    }

    public void filterDataByPerm(CentralAppShowInfo showInfo, Long modelId, DimMembPermType permType) {
    }

    public void initApproveInfo(ApproveBill approveBill, CentralAppShowInfo showInfo) {
    }

    public void initBaseShowInfo(CentralAppShowInfo showInfo, ApproveBill approveBill, Object object) {
    }

    public void initShowInfoBaseData(CentralAppShowInfo showInfo, ApproveBill approveBill) {
    }
}

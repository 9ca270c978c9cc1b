// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.approveBill;

import java.util.Map;
import java.util.Set;

public class ApproveBillQuery {

    public static ApproveBillQuery getInstance() {
        return new ApproveBillQuery();
    }

    public String getProcessStatusStr(Long reportProcessId, Long approveBillId) {
        return null;
    }

    public int getProcessStatus(long reportProcessId, Entity.ApproveBillInfo approveBillInfo) {
        return 0;
    }

    public Map<Long, String> getProcessOtherInfos(Set rptIds) {
        return null;
    }

    public int getProcessStatus(Long... reportProcessIds) {
        return 0;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getProcessStatusStr the status of the report process (eb_reportprocess) in the in-memory store, getProcessStatus that
// status in the numbers its callers read (3 submitted: underway, 5 completed, else 0).
package kd.epm.eb.common.approveBill;

import java.util.Map;
import java.util.Set;

public class ApproveBillQuery {

    public static ApproveBillQuery getInstance() {
        return new ApproveBillQuery();
    }

    public String getProcessStatusStr(Long reportProcessId, Long approveBillId) {
        kd.bos.dataentity.entity.DynamicObject process = kd.bos.runner.Store.byId("eb_reportprocess", reportProcessId);
        return process == null ? null : process.getString("status");
    }

    public int getProcessStatus(long reportProcessId, Entity.ApproveBillInfo approveBillInfo) {
        String status = getProcessStatusStr(reportProcessId, null);
        return "underway".equals(status) ? 3 : "completed".equals(status) ? 5 : 0;
    }

    public Map<Long, String> getProcessOtherInfos(Set rptIds) {
        return null;
    }

    public int getProcessStatus(Long... reportProcessIds) {
        return 0;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Set;

public class ReportProcessUpgradeService {

    public static ReportProcessUpgradeService getInstance() {
        return null;
    }

    public void removeRepeatReportProcess(Long modelId) {
    }

    public void updateSingleModelProcess(Long modelId, boolean flag) {
    }

    public void updateSingleModelReportAttachment(Long modelId) {
    }

    public Set<Long> getAllBgmModelIdSet() {
        return null;
    }
}

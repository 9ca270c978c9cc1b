// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Set;

public class ReportProcessUpgradeService {

    public static ReportProcessUpgradeService getInstance() {
        return new ReportProcessUpgradeService();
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

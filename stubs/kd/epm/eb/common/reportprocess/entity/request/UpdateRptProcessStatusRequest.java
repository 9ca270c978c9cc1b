// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.Date;
import java.util.Set;

public class UpdateRptProcessStatusRequest {

    public UpdateRptProcessStatusRequest() {
    }

    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set templateIdSet, Object entityId, Object periodId, Object dataTypeId, Object versionId, long value, Object bgTaskState) {
    }

    public void setModifyDate(Date modifyDate) {
    }
}

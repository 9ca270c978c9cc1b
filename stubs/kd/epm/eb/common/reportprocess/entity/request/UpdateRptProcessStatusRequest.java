// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.Date;
import java.util.Set;

public class UpdateRptProcessStatusRequest {

    public UpdateRptProcessStatusRequest() {
    }

    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set templateIdSet, Object longValue, Object longValue2, Object longValue3, Object longValue4, long value, Object object) {
    }

    public void setModifyDate(Date modifyDate) {
    }
}

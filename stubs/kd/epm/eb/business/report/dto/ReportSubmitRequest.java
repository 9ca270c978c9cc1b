// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.report.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ReportSubmitRequest {

    public ReportSubmitRequest() {
    }

    public void setModelId(Long modelId) {
    }

    public void setNeedCheckMetricNotNull(boolean needCheckMetricNotNull) {
    }

    public void setProcessId(Long currentSchemeAssignId) {
    }

    public void setSubmitEntityId(long leftCurrentEntityId) {
    }

    public void setRptIds(Set toSubmitRptIds) {
    }

    public void setSubmitEntityViewId(Long schemeOrgViewId) {
    }

    public void setTaskListId(Long schemeId) {
    }

    public void setApproveNote(Object approveNote) {
    }

    public void setRptApproveDescMap(Map rptApproveDescMap) {
    }

    public void setExtendParamMap(LinkedHashMap linkedHashMap) {
    }
}

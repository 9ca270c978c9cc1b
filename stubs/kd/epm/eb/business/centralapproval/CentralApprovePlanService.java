// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.centralapproval;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;

public class CentralApprovePlanService {

    public static CentralApprovePlanService getInstance() {
        return new CentralApprovePlanService();
    }

    public Map<String, Set<String>> getQuotedCentralSchemeNumbers(Long modelId) {
        return null;
    }

    public List<ApprovePlanDto> getApprovePlanByCentralPlanIds(Long longValue, Long modelId) {
        return null;
    }

    public Map<Long, Set<String>> getQuotedCentralSchemeIds(Long modelId) {
        return null;
    }

    public Map<String, Map<String, Object>> getApprovePlanInfoByNumbers(Set approvePlans, Long modelId) {
        return null;
    }

    public Set<Long> getApprovePlanTemplatesByNumbers(Set selectOrgNumber, Long modelId) {
        return null;
    }
}

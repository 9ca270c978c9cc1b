// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; the
// approval plans (eb_centralappplanentity) of the model whose central rows (centralizedentryentity) name a central scheme,
// by scheme id or number.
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
        return quoted(modelId, "number");
    }

    /** Scheme id or number (key) -> the names of the model's approval plans whose central rows name that scheme. */
    private static <K> Map<K, Set<String>> quoted(Long modelId, String key) {
        Map<K, Set<String>> quoted = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject plan : kd.bos.runner.Store.find("eb_centralappplanentity", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            for (kd.bos.dataentity.entity.DynamicObject row : plan.getDynamicObjectCollection("centralizedentryentity")) {
                kd.bos.dataentity.entity.DynamicObject scheme = row.getDynamicObject("centralizedscheme");
                if (scheme != null) {
                    quoted.computeIfAbsent((K) scheme.get(key), k -> new java.util.LinkedHashSet<>()).add(plan.getString("name"));
                }
            }
        }
        return quoted;
    }

    public List<ApprovePlanDto> getApprovePlanByCentralPlanIds(Long centralPlanId, Long modelId) {
        List<ApprovePlanDto> plans = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject plan : kd.bos.runner.Store.find("eb_centralappplanentity", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            for (kd.bos.dataentity.entity.DynamicObject row : plan.getDynamicObjectCollection("centralizedentryentity")) {
                kd.bos.dataentity.entity.DynamicObject scheme = row.getDynamicObject("centralizedscheme");
                if (scheme != null && centralPlanId != null && scheme.getLong("id").longValue() == centralPlanId) {
                    plans.add(new ApprovePlanDto(plan.getString("name")));
                    break;
                }
            }
        }
        return plans;
    }

    public Map<Long, Set<String>> getQuotedCentralSchemeIds(Long modelId) {
        return quoted(modelId, "id");
    }

    public Map<String, Map<String, Object>> getApprovePlanInfoByNumbers(Set approvePlans, Long modelId) {
        return null;
    }

    public Set<Long> getApprovePlanTemplatesByNumbers(Set selectOrgNumber, Long modelId) {
        return null;
    }
}

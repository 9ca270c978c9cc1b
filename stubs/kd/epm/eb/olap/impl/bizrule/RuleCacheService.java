// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// listRuleFromLocalCache gives the released rules of the business model (RuleService.listRule), nothing is cached.
package kd.epm.eb.olap.impl.bizrule;

import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;

public class RuleCacheService {

    public static RuleCacheService getInstance() {
        return new RuleCacheService();
    }

    public RuleCacheContext listRuleFromLocalCache(Object busModelByDataSet) {
        return new RuleCacheContext().setRuleDtoList(RuleService.getInstance().listRule(busModelByDataSet, true, null));
    }

    public void clearCache(long bizctrlId) {
    }

    public void clearCache(Long bizModelId) {
    }
}

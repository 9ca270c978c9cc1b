// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.olap.impl.bizrule;

import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;

public class RuleCacheService {

    public static RuleCacheService getInstance() {
        return new RuleCacheService();
    }

    public RuleCacheContext listRuleFromLocalCache(Object busModelByDataSet) {
        return null;
    }

    public void clearCache(long bizctrlId) {
    }

    public void clearCache(Long longValue) {
    }
}

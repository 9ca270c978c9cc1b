// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute;

public class RuleEnlargeEvaluator {

    public RuleEnlargeEvaluator() {
    }

    public RuleEnlargeEvaluator(kd.epm.eb.olap.impl.bizrule.entity.RuleDto ruleDto, java.util.Set<String> dimNumbers,
                                kd.epm.eb.common.cache.IModelCacheHelper modelCache) {
    }
}

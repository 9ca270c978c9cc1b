// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

public class CheckRuleSimpleUtils {

    public static CheckResult check(Object modelCache, RuleDto ruleDto) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.olap.impl.bizrule;

import java.util.List;
import java.util.Set;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleService {

    public static RuleService getInstance() {
        return new RuleService();
    }

    public Set<Long> getDirectRuleByTempIdList(List selectedTemplateIdLongList) {
        return null;
    }

    public void deleteRuleFromCacheByModel(Object modelIdLong) {
    }

    public List<RuleDto> listRule(Object bizctrlrangeidLong, Object flag, Object list) {
        return null;
    }
}

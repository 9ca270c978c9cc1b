package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleRow {

    public RuleRow() {
    }

    public RuleRow(Object ruleDto) {
    }

    public RuleDto getRuleDto() {
        return null;
    }

    public Map<String, Set<String>> getFillExecRange() {
        return null;
    }

    public Map<String, List<MemberCondition>> getExecRange() {
        return null;
    }

    public void setExecRange(Map memberListMap) {
    }
}

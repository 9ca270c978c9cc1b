package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * One rule of a rule case, with the member range it is run on (per dimension number).
 */
public class RuleRow implements Serializable {

    /**
     * RuleDto and MemberCondition must be Serializable too, or serializing a row fails.
     */
    private static final long serialVersionUID = 1L;

    private RuleDto ruleDto;

    /**
     * Keyed by dimension number, and null until setExecRange is called.
     */
    private Map<String, List<MemberCondition>> execRange;

    /** A range already resolved to member numbers; when null it is worked out from execRange. */
    private Map<String, Set<String>> fillExecRange;

    public RuleRow() {
    }

    /**
     * Both ranges stay null after this constructor.
     */
    public RuleRow(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Map<String, Set<String>> getFillExecRange() {
        return fillExecRange;
    }

    public Map<String, List<MemberCondition>> getExecRange() {
        return execRange;
    }

    public void setExecRange(Map<String, List<MemberCondition>> memberListMap) {
        this.execRange = memberListMap;
    }
}

/*
 * Mutable carrier with no logic of its own: every field starts null and changes only through its
 * setter. Callers must handle fields that were never set, and the setters store the given list and
 * map references as they are.
 */
package kd.epm.eb.formplugin.rulemanage.pojo;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * What is wrong with the stored data of one rule: the rule, the leaf feature its range needs,
 * the range conditions and the right-side members (per member key) found faulty.
 */
public class RuleErrorDataPojo {

    /**
     * Id and number describe the same rule, but nothing here keeps the two in step.
     */
    private Long ruleIdLong;

    private String ruleNumberString;

    private LeafFeature leafFeature;

    /**
     * The range conditions of the rule, kept apart from the faulty right-side members below.
     */
    private List<FormulaCondition> formulaConditionList;

    /**
     * Each value lists the faulty right-side members found under its member key; the map stays
     * null if it is never set.
     */
    private Map<String, List<FormulaMemberDto>> formulaMemberListMap;

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public List<FormulaCondition> getFormulaConditionList() {
        return formulaConditionList;
    }

    public void setFormulaConditionList(List<FormulaCondition> formulaConditionList) {
        this.formulaConditionList = formulaConditionList;
    }

    public Map<String, List<FormulaMemberDto>> getFormulaMemberListMap() {
        return formulaMemberListMap;
    }

    public void setFormulaMemberListMap(Map<String, List<FormulaMemberDto>> formulaMemberListMap) {
        this.formulaMemberListMap = formulaMemberListMap;
    }
}

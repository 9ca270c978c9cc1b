// Stand-in, not the real class: only what this project calls; holds the rule it wraps.
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleBo {

    private RuleDto ruleDto;

    public RuleBo() {
    }

    public RuleBo(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Long getId() {
        return ruleDto == null ? null : ruleDto.getId();
    }
}

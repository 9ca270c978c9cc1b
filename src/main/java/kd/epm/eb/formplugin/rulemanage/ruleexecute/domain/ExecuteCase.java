package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

/**
 * A rule case as the case-info dialog receives it (JSON): number, name and how many rules it holds.
 */
public class ExecuteCase {

    private String number;

    private String name;

    /**
     * This is an Integer, so it is null when the JSON carries no count; unboxing it would throw.
     */
    private Integer ruleAmount;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getRuleAmount() {
        return ruleAmount;
    }

    public void setRuleAmount(Integer ruleAmount) {
        this.ruleAmount = ruleAmount;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class RuleReleaseRowPojo {

    private Long idLong;
    private String ruleNumberString;
    private String ruleNameString;
    private String ruleFormulashowString;
    private java.math.BigInteger magnificationTimesBigInteger;
    private Long originRuleIdLong;
    private String originRuleFormulashowString;

    public RuleReleaseRowPojo() {
    }

    public RuleReleaseRowPojo setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public RuleReleaseRowPojo setRuleNumberString(String numberString) {
        this.ruleNumberString = numberString;
        return this;
    }

    public RuleReleaseRowPojo setRuleNameString(String nameString) {
        this.ruleNameString = nameString;
        return this;
    }

    public RuleReleaseRowPojo setRuleFormulashowString(String formulashowString) {
        this.ruleFormulashowString = formulashowString;
        return this;
    }

    public RuleReleaseRowPojo setMagnificationTimesBigInteger(java.math.BigInteger magnificationTimesBigInteger) {
        this.magnificationTimesBigInteger = magnificationTimesBigInteger;
        return this;
    }

    public RuleReleaseRowPojo setOriginRuleIdLong(Long idLong) {
        this.originRuleIdLong = idLong;
        return this;
    }

    public RuleReleaseRowPojo setOriginRuleFormulashowString(String formulashowString) {
        this.originRuleFormulashowString = formulashowString;
        return this;
    }

    public Long getIdLong() {
        return idLong;
    }

    public Long getOriginRuleIdLong() {
        return originRuleIdLong;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public String getRuleNameString() {
        return ruleNameString;
    }

    public String getRuleFormulashowString() {
        return ruleFormulashowString;
    }

    public String getOriginRuleFormulashowString() {
        return originRuleFormulashowString;
    }

    public java.math.BigInteger getMagnificationTimesBigInteger() {
        return magnificationTimesBigInteger;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class RuleReleaseChangePojo {
    private String inputRuleNumberString;

    private Long inputRuleIdLong;
    private Long outputRuleIdLong;

    public Long getInputRuleIdLong() {
        return inputRuleIdLong;
    }

    public Long getOutputRuleIdLong() {
        return outputRuleIdLong;
    }

    public RuleReleaseChangePojo setInputRuleIdLong(Long p0) {
        this.inputRuleIdLong = p0;
        return this;
    }

    public RuleReleaseChangePojo setInputRuleNumberString(String p0) {
        this.inputRuleNumberString = p0;
        return this;
    }

    public RuleReleaseChangePojo setOutputRuleIdLong(Long p0) {
        this.outputRuleIdLong = p0;
        return this;
    }
}

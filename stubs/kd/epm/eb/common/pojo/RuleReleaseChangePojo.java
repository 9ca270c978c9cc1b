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

    public RuleReleaseChangePojo setInputRuleIdLong(Long inputRuleIdLong) {
        this.inputRuleIdLong = inputRuleIdLong;
        return this;
    }

    public RuleReleaseChangePojo setInputRuleNumberString(String inputRuleNumberString) {
        this.inputRuleNumberString = inputRuleNumberString;
        return this;
    }

    public RuleReleaseChangePojo setOutputRuleIdLong(Long outputRuleIdLong) {
        this.outputRuleIdLong = outputRuleIdLong;
        return this;
    }
}

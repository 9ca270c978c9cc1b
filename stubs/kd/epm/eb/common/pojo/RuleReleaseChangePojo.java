// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class RuleReleaseChangePojo {

    public Long getInputRuleIdLong() {
        return null;
    }

    public Long getOutputRuleIdLong() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class RuleReleaseChangePojo {

    public Object getInputRuleIdLong() {
        return null;
    }

    public Object getOutputRuleIdLong() {
        return null;
    }
}

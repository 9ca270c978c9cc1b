// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class RuleManagePojo {

    public RuleManagePojo() {
    }

    public RuleManagePojo setShowtypeString(Object object) {
        return this;
    }
}

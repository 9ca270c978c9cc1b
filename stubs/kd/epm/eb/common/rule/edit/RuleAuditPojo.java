// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class RuleAuditPojo {

    public RuleAuditPojo() {
    }

    public ModelPojo getModelPojo() {
        return null;
    }

    public RuleAuditPojo setModelPojo(ModelPojo modelPojo) {
        return this;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;

public class RuleAuditPojo {
    private java.util.List<kd.epm.eb.common.rule.ruleFunction.IRuleFunction> functionList;
    private java.util.Map<Long, java.util.List<kd.epm.eb.common.f7.FormulaCondition>> allFormulaConditionMap = new java.util.HashMap<>();

    private ModelPojo modelPojo;

    public RuleAuditPojo() {
    }

    public ModelPojo getModelPojo() {
        return modelPojo;
    }

    public RuleAuditPojo setModelPojo(ModelPojo modelPojo) {
        this.modelPojo = modelPojo;
        return this;
    }

    public java.util.List<kd.epm.eb.common.rule.ruleFunction.IRuleFunction> getFunctionList() {
        return functionList;
    }

    public RuleAuditPojo setFunctionList(java.util.List<kd.epm.eb.common.rule.ruleFunction.IRuleFunction> functionList) {
        this.functionList = functionList;
        return this;
    }

    public java.util.Map<Long, java.util.List<kd.epm.eb.common.f7.FormulaCondition>> getAllFormulaConditionMap() {
        return allFormulaConditionMap;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.LinkedList;
import java.util.List;

public class RuleBatchPlanFormulaPojo {

    private List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList;
    private FormulaPojo formulaPojo;

    public RuleBatchPlanFormulaPojo() {
    }


    public RuleBatchPlanFormulaPojo setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
        return this;
    }

    public FormulaPojo getFormulaPojo() {
        return formulaPojo;
    }

    public List<RuleBatchPlanScopePojo> getRuleBatchPlanScopePojoList() {
        return ruleBatchPlanScopePojoList;
    }

    public RuleBatchPlanFormulaPojo setRuleBatchPlanScopePojoList(List<RuleBatchPlanScopePojo> linkedList) {
        this.ruleBatchPlanScopePojoList = (List<RuleBatchPlanScopePojo>) (Object) linkedList;
        return this;
    }
}

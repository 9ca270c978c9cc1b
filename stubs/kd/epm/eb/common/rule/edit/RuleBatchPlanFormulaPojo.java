// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.LinkedList;
import java.util.List;

public class RuleBatchPlanFormulaPojo {

    public RuleBatchPlanFormulaPojo() {
    }

    public RuleBatchPlanFormulaPojo setRuleBatchPlanScopePojoList(List ruleBatchPlanScopePojoList) {
        return this;
    }

    public RuleBatchPlanFormulaPojo setFormulaPojo(Object formulaPojo) {
        return this;
    }

    public Object getFormulaPojo() {
        return null;
    }

    public List<RuleBatchPlanScopePojo> getRuleBatchPlanScopePojoList() {
        return null;
    }

    public RuleBatchPlanFormulaPojo setRuleBatchPlanScopePojoList(LinkedList linkedList) {
        return this;
    }
}

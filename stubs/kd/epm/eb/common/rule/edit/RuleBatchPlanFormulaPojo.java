// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.LinkedList;
import java.util.List;

public class RuleBatchPlanFormulaPojo {

    public RuleBatchPlanFormulaPojo() {
    }

    public void setRuleBatchPlanScopePojoList(List ruleBatchPlanScopePojoList) {
    }

    public void setFormulaPojo(Object formulaPojo) {
    }

    public Object getFormulaPojo() {
        return null;
    }

    public List<RuleBatchPlanScopePojo> getRuleBatchPlanScopePojoList() {
        return null;
    }

    public Object setRuleBatchPlanScopePojoList(LinkedList linkedList) {
        return null;
    }
}

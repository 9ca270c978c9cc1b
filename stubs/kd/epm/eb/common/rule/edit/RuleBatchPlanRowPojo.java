// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.LinkedList;
import java.util.List;

public class RuleBatchPlanRowPojo {

    public RuleBatchPlanRowPojo() {
    }

    public void setLeftRuleBatchPlanFormulaPojo(RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo) {
    }

    public void setRightRuleBatchPlanFormulaPojoList(List rightRuleBatchPlanFormulaPojoList) {
    }

    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return null;
    }

    public List<RuleBatchPlanFormulaPojo> getRightRuleBatchPlanFormulaPojoList() {
        return null;
    }

    public Object getIdString() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public Object getNameString() {
        return null;
    }

    public Object getNoteString() {
        return null;
    }

    public Long getRuleIdLong() {
        return null;
    }

    public void setIdString(Object string) {
    }

    public void setRuleIdLong(Object ruleLong) {
    }

    public void setEnableBoolean(boolean flag) {
    }

    public Object setRightRuleBatchPlanFormulaPojoList(LinkedList linkedList) {
        return null;
    }

    public void setNumberString(Object autoIncrementRuleNumberString) {
    }

    public void setNameString(Object messageString) {
    }

    public void setNoteString(Object messageString) {
    }
}

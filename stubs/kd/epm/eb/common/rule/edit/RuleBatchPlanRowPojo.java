// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.LinkedList;
import java.util.List;

public class RuleBatchPlanRowPojo {

    public RuleBatchPlanRowPojo() {
    }

    public RuleBatchPlanRowPojo setLeftRuleBatchPlanFormulaPojo(RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo) {
        return this;
    }

    public RuleBatchPlanRowPojo setRightRuleBatchPlanFormulaPojoList(List rightRuleBatchPlanFormulaPojoList) {
        return this;
    }

    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return null;
    }

    public List<RuleBatchPlanFormulaPojo> getRightRuleBatchPlanFormulaPojoList() {
        return null;
    }

    public String getIdString() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public String getNameString() {
        return null;
    }

    public String getNoteString() {
        return null;
    }

    public Long getRuleIdLong() {
        return null;
    }

    public RuleBatchPlanRowPojo setIdString(Object string) {
        return this;
    }

    public RuleBatchPlanRowPojo setRuleIdLong(Object ruleLong) {
        return this;
    }

    public RuleBatchPlanRowPojo setEnableBoolean(boolean flag) {
        return this;
    }

    public RuleBatchPlanRowPojo setRightRuleBatchPlanFormulaPojoList(LinkedList linkedList) {
        return this;
    }

    public RuleBatchPlanRowPojo setNumberString(Object autoIncrementRuleNumberString) {
        return this;
    }

    public RuleBatchPlanRowPojo setNameString(Object messageString) {
        return this;
    }

    public RuleBatchPlanRowPojo setNoteString(Object messageString) {
        return this;
    }
}

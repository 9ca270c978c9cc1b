// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.LinkedList;
import java.util.List;

public class RuleBatchPlanRowPojo {
    private Long orderLong;

    private RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo;
    private List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList;
    private String idString;
    private String numberString;
    private String nameString;
    private String noteString;
    private Long ruleIdLong;
    private boolean enableBoolean;

    public RuleBatchPlanRowPojo() {
    }

    public RuleBatchPlanRowPojo setLeftRuleBatchPlanFormulaPojo(RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo) {
        this.leftRuleBatchPlanFormulaPojo = leftRuleBatchPlanFormulaPojo;
        return this;
    }


    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return leftRuleBatchPlanFormulaPojo;
    }

    public List<RuleBatchPlanFormulaPojo> getRightRuleBatchPlanFormulaPojoList() {
        return rightRuleBatchPlanFormulaPojoList;
    }

    public String getIdString() {
        return idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public String getNoteString() {
        return noteString;
    }

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public RuleBatchPlanRowPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public RuleBatchPlanRowPojo setRuleIdLong(Long ruleLong) {
        this.ruleIdLong = ruleLong;
        return this;
    }

    public RuleBatchPlanRowPojo setEnableBoolean(boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
        return this;
    }

    public RuleBatchPlanRowPojo setRightRuleBatchPlanFormulaPojoList(List<RuleBatchPlanFormulaPojo> linkedList) {
        this.rightRuleBatchPlanFormulaPojoList = (List<RuleBatchPlanFormulaPojo>) (Object) linkedList;
        return this;
    }

    public RuleBatchPlanRowPojo setNumberString(String autoIncrementRuleNumberString) {
        this.numberString = autoIncrementRuleNumberString;
        return this;
    }

    public RuleBatchPlanRowPojo setNameString(String messageString) {
        this.nameString = messageString;
        return this;
    }

    public RuleBatchPlanRowPojo setNoteString(String messageString) {
        this.noteString = messageString;
        return this;
    }
    public boolean getEnableBoolean() {
        return enableBoolean;
    }

    public RuleBatchPlanRowPojo setOrderLong(Long orderLong) {
        this.orderLong = orderLong;
        return this;
    }

    public Long getOrderLong() {
        return orderLong;
    }
}

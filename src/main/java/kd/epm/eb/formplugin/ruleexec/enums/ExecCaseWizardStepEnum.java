/*
 * Defines the wizard steps for creating a rule execution case. Each step has a number, a localized
 * title, a panel key and a sequence position. Two fixed lists give the step order per case type:
 * RULE runs Establish then Rule, while RANGE runs Establish, Range, Generate. Static helpers look
 * up a step by number, move one step back, and pick the step list.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @className: ExecCaseWizardStepEnum
 * @description: 业务规则案例 步骤
 **/
public enum ExecCaseWizardStepEnum {

    /**
     * Rule and Range share seq 1 because each is the second step of its own flow. Rule and
     * Generate use the same panel key, childpanel3.
     */
    Establish("establish", getEstablish(), "childpanel1",0),
    Rule("rule", getRule(), "childpanel3",1),
    Range("range", getRange(), "childpanel2",1),
    Generate("generate",getGenerate(), "childpanel3",2);

    private String number;
    private MultiLangEnumBridge name;
    private String panelName;
    private int seq;


    /**
     * The title is held as a bridge object, and getName resolves it to text each time it is
     * called.
     */
    private static MultiLangEnumBridge getEstablish() {
        return new MultiLangEnumBridge("基本信息", "RuleCase_61", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRule() {
        return new MultiLangEnumBridge("选择规则", "RuleCase_62", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRange() {
        return new MultiLangEnumBridge("选择成员范围", "RuleCase_63", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getGenerate() {
        return new MultiLangEnumBridge("生成业务规则", "RuleCase_64", "epm-eb-formplugin");
    }
    ExecCaseWizardStepEnum(String number, MultiLangEnumBridge name,String panelName,int seq) {
        this.number = number;
        this.name = name;
        this.panelName = panelName;
        this.seq = seq;
    }

    /**
     * 获取上一步
     */
    public static ExecCaseWizardStepEnum getBeforeStep(ExecCaseWizardStepEnum stepEnum) {
        // Moving back gives Generate to Range, and Range or Rule to Establish. Establish, or a
        // null step, returns null because there is no earlier step.
        if (ExecCaseWizardStepEnum.Generate == stepEnum) {
            return ExecCaseWizardStepEnum.Range;
        } else if (ExecCaseWizardStepEnum.Range == stepEnum || ExecCaseWizardStepEnum.Rule == stepEnum) {
            return ExecCaseWizardStepEnum.Establish;
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getPanelName() {
        return panelName;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * This is a linear scan over values(). A null or unknown number matches nothing and returns
     * null.
     */
    public static ExecCaseWizardStepEnum getEnumByNumber(String number) {
        for (ExecCaseWizardStepEnum value : values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * These shared static lists fix the step order that both getNextList and getWizardStepList
     * return.
     */
    private static List<ExecCaseWizardStepEnum> ruleList = Lists.newArrayList(Establish, Rule);
    private static List<ExecCaseWizardStepEnum> rangeList = Lists.newArrayList(Establish, Range, Generate);

    /**
     * 获取下一步步骤
     */
    public static List<ExecCaseWizardStepEnum> getNextList(ExecCaseWizardStepEnum stepEnum) {
        // Returns a whole flow, not a single step. Rule selects the RULE flow, and any other step,
        // including null, selects the RANGE flow.
        if (stepEnum == ExecCaseWizardStepEnum.Rule){
            return ruleList;
        }
        return rangeList;
    }

    /**
     * 规则案例类型对应的步骤集合
     */
    public static List<ExecCaseWizardStepEnum> getWizardStepList(RuleExecCaseTypeEnum type){
        // Any type other than RULE or RANGE, including null, gets a new empty list.
        if (type == RuleExecCaseTypeEnum.RULE) {
            return ruleList;
        } else if (type == RuleExecCaseTypeEnum.RANGE) {
            return rangeList;
        }
        return new ArrayList<>(0);
    }

}

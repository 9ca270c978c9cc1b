// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class ModelPojo {

    private List<RuleManageRowPojo> ruleManageRowPojoList;
    private String nextNodeUuidString;
    private String focusIdString;
    private RuleManagePojo ruleManagePojo;
    private String versionString;
    private String lastComputeNodeUuidString;
    private SelectionPojo selectionPojo;
    private Object fuzzyMatchingPojo;

    public ModelPojo() {
    }

    public List<RuleManageRowPojo> getRuleManageRowPojoList() {
        return ruleManageRowPojoList;
    }

    public String getNextNodeUuidString() {
        return nextNodeUuidString;
    }

    public ModelPojo setNextNodeUuidString(String nextNodeUuidString) {
        this.nextNodeUuidString = nextNodeUuidString;
        return this;
    }

    public ModelPojo setFocusIdString(String idString) {
        this.focusIdString = idString;
        return this;
    }

    public ModelPojo setRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        this.ruleManageRowPojoList = ruleManageRowPojoList;
        return this;
    }

    public RuleManagePojo getRuleManagePojo() {
        return ruleManagePojo;
    }

    public ModelPojo setRuleManagePojo(RuleManagePojo ruleManagePojo) {
        this.ruleManagePojo = ruleManagePojo;
        return this;
    }

    public String getVersionString() {
        return versionString;
    }

    public ModelPojo setVersionString(String versionString) {
        this.versionString = versionString;
        return this;
    }

    public String getFocusIdString() {
        return focusIdString;
    }

    public String getLastComputeNodeUuidString() {
        return lastComputeNodeUuidString;
    }

    public SelectionPojo getSelectionPojo() {
        return selectionPojo;
    }

    public ModelPojo setFuzzyMatchingPojo(Object fuzzyMatchingPojo) {
        this.fuzzyMatchingPojo = fuzzyMatchingPojo;
        return this;
    }
    public Object getFuzzyMatchingPojo() {
        return fuzzyMatchingPojo;
    }

}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class ModelPojo {

    public ModelPojo() {
    }

    public List<RuleManageRowPojo> getRuleManageRowPojoList() {
        return null;
    }

    public String getNextNodeUuidString() {
        return null;
    }

    public ModelPojo setNextNodeUuidString(Object nextNodeUuidString) {
        return this;
    }

    public ModelPojo setFocusIdString(Object idString) {
        return this;
    }

    public ModelPojo setRuleManageRowPojoList(Object ruleManageRowPojoList) {
        return this;
    }

    public RuleManagePojo getRuleManagePojo() {
        return null;
    }

    public ModelPojo setRuleManagePojo(RuleManagePojo ruleManagePojo) {
        return this;
    }

    public String getVersionString() {
        return null;
    }

    public ModelPojo setVersionString(Object string) {
        return this;
    }

    public CharSequence getFocusIdString() {
        return null;
    }

    public String getLastComputeNodeUuidString() {
        return null;
    }

    public SelectionPojo getSelectionPojo() {
        return null;
    }

    public ModelPojo setFuzzyMatchingPojo(Object fuzzyMatchingPojo) {
        return this;
    }
}

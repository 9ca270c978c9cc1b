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

    public void setNextNodeUuidString(Object nextNodeUuidString) {
    }

    public void setFocusIdString(Object idString) {
    }

    public void setRuleManageRowPojoList(Object ruleManageRowPojoList) {
    }

    public RuleManagePojo getRuleManagePojo() {
        return null;
    }

    public void setRuleManagePojo(RuleManagePojo ruleManagePojo) {
    }

    public Object getVersionString() {
        return null;
    }

    public void setVersionString(Object string) {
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

    public void setFuzzyMatchingPojo(Object fuzzyMatchingPojo) {
    }
}

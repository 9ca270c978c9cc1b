// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.List;

public class OpenRulePojo {

    public OpenRulePojo() {
    }

    public OpenRulePojo setTypeString(Object object) {
        return this;
    }

    public OpenRulePojo setPreviewModelPojo(ModelPojo modelPojo) {
        return this;
    }

    public OpenRulePojo setReadonlyBoolean(boolean flag) {
        return null;
    }

    public OpenRulePojo setModelIdLong(Long modelId) {
        return this;
    }

    public OpenRulePojo setBusinessModelIdLong(Long bizModelId) {
        return this;
    }

    public OpenRulePojo setRuleIdLongList(List ruleIdLongList) {
        return this;
    }

    public OpenRulePojo setRuleIdLongList(ArrayList arrayList) {
        return this;
    }

    public List<Long> getRuleIdLongList() {
        return null;
    }

    public void singleRuleIdLong(Object id) {
    }

    public Boolean getReadonlyBoolean() {
        return null;
    }

    public String getTypeString() {
        return null;
    }

    public String getShowTypeString() {
        return null;
    }

    public Boolean getFromNewEbFormBoolean() {
        return null;
    }

    public Object getPreviewModelPojo() {
        return null;
    }

    public Long getModelIdLong() {
        return null;
    }

    public long getBusinessModelIdLong() {
        return 0L;
    }
}

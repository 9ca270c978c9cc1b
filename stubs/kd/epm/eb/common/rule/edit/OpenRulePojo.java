// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.List;

public class OpenRulePojo {

    public OpenRulePojo() {
    }

    public void setTypeString(Object object) {
    }

    public void setPreviewModelPojo(ModelPojo modelPojo) {
    }

    public OpenRulePojo setReadonlyBoolean(boolean flag) {
        return null;
    }

    public void setModelIdLong(Long modelId) {
    }

    public void setBusinessModelIdLong(Long bizModelId) {
    }

    public void setRuleIdLongList(List ruleIdLongList) {
    }

    public void setRuleIdLongList(ArrayList arrayList) {
    }

    public List<Long> getRuleIdLongList() {
        return null;
    }

    public void singleRuleIdLong(Object id) {
    }

    public Object getReadonlyBoolean() {
        return null;
    }

    public Object getTypeString() {
        return null;
    }

    public Object getShowTypeString() {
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

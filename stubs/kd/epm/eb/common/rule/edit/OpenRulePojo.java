// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.List;

public class OpenRulePojo {
    private Boolean ignoreCheckResultBoolean;

    private String typeString;
    private ModelPojo previewModelPojo;
    private Boolean readonlyBoolean;
    private Long modelIdLong;
    private long businessModelIdLong;
    private List<Long> ruleIdLongList;
    private String showTypeString;
    private Boolean fromNewEbFormBoolean;

    public OpenRulePojo() {
    }

    public OpenRulePojo setTypeString(String object) {
        this.typeString = object;
        return this;
    }

    public OpenRulePojo setPreviewModelPojo(ModelPojo modelPojo) {
        this.previewModelPojo = modelPojo;
        return this;
    }

    public OpenRulePojo setReadonlyBoolean(Boolean flag) {
        this.readonlyBoolean = flag;
        return this;
    }

    public OpenRulePojo setModelIdLong(Long modelId) {
        this.modelIdLong = modelId;
        return this;
    }

    public OpenRulePojo setBusinessModelIdLong(long bizModelId) {
        this.businessModelIdLong = (long) (Object) bizModelId;
        return this;
    }


    public OpenRulePojo setRuleIdLongList(List<Long> arrayList) {
        this.ruleIdLongList = (List<Long>) (Object) arrayList;
        return this;
    }

    public List<Long> getRuleIdLongList() {
        return ruleIdLongList;
    }

    public void singleRuleIdLong(Object id) {
    }

    public Boolean getReadonlyBoolean() {
        return readonlyBoolean;
    }

    public String getTypeString() {
        return typeString;
    }

    public String getShowTypeString() {
        return showTypeString;
    }

    public Boolean getFromNewEbFormBoolean() {
        return fromNewEbFormBoolean;
    }

    public ModelPojo getPreviewModelPojo() {
        return previewModelPojo;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public Boolean getIgnoreCheckResultBoolean() {
        return ignoreCheckResultBoolean;
    }
}

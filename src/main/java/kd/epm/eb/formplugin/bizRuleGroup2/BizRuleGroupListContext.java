package kd.epm.eb.formplugin.bizRuleGroup2;

public class BizRuleGroupListContext {

    public BizRuleGroupListContext() {
    }

    public Object getBizRuleGroupEnum() {
        return null;
    }

    public void setBizRuleGroupEnum(Object object) {
    }

    public void setDatasetIdLong(Object object) {
    }

    public void setTemplateIdLong(Object templateIdLong) {
    }

    public void setTemplateRuleIdLongList(Object templateRuleIdLongList) {
    }

    public Object getDatasetIdLong() {
        return null;
    }

    public Object getTemplateIdLong() {
        return null;
    }

    public Object getTemplateRuleIdLongList() {
        return null;
    }
}

package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.List;

/**
 * What the rule group list keeps in its page cache: the active grouping and the selected dataset,
 * or the selected template with the rules it uses.
 */
public class BizRuleGroupListContext {

    /**
     * Says which ids below apply: datasetIdLong for DATASET; templateIdLong and the rule id list
     * for TEMPLATE.
     */
    private BizRuleGroupEnum bizRuleGroupEnum;

    private Long datasetIdLong;

    private Long templateIdLong;

    /**
     * Held by reference: the setter keeps the caller's list and the getter hands back that same
     * list, so changes on either side show here.
     */
    private List<Long> templateRuleIdLongList;

    /**
     * Every field starts null, including the grouping, until a setter runs.
     */
    public BizRuleGroupListContext() {
    }

    public BizRuleGroupEnum getBizRuleGroupEnum() {
        return bizRuleGroupEnum;
    }

    public void setBizRuleGroupEnum(BizRuleGroupEnum bizRuleGroupEnum) {
        this.bizRuleGroupEnum = bizRuleGroupEnum;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public void setDatasetIdLong(Long datasetIdLong) {
        this.datasetIdLong = datasetIdLong;
    }

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public void setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
    }

    public List<Long> getTemplateRuleIdLongList() {
        return templateRuleIdLongList;
    }

    public void setTemplateRuleIdLongList(List<Long> templateRuleIdLongList) {
        this.templateRuleIdLongList = templateRuleIdLongList;
    }
}

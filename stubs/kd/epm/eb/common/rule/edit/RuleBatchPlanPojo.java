// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import kd.epm.eb.common.pojo.StylePojo;

import java.util.Collection;
import java.util.List;

public class RuleBatchPlanPojo {
    private StylePojo stylePojo;

    private Long modelIdLong;
    private Boolean createdBoolean;
    private java.util.List<Long> releaseRuleIdLongList;
    private Long datasetIdLong;
    private RuleBatchPlanRowPojo headRuleBatchPlanRowPojo;
    private RuleManageRowPojo templateRuleManageRowPojo;
    private List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList;
    private Boolean selectAllBoolean;
    private java.util.List<String> selectRowIdStringList;
    private Long idLong;
    private Long businessModelIdLong;
    private String numberString;
    private String nameString;
    private String pageIdString;

    public RuleBatchPlanPojo() {
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Boolean getCreatedBoolean() {
        return createdBoolean;
    }

    public java.util.List<Long> getReleaseRuleIdLongList() {
        return releaseRuleIdLongList;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public RuleBatchPlanRowPojo getHeadRuleBatchPlanRowPojo() {
        return headRuleBatchPlanRowPojo;
    }

    public RuleManageRowPojo getTemplateRuleManageRowPojo() {
        return templateRuleManageRowPojo;
    }

    public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }

    public Boolean getSelectAllBoolean() {
        return selectAllBoolean;
    }

    public java.util.List<String> getSelectRowIdStringList() {
        return selectRowIdStringList;
    }

    public Long getIdLong() {
        return idLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public RuleBatchPlanPojo setModelIdLong(Long modelLong) {
        this.modelIdLong = modelLong;
        return this;
    }

    public RuleBatchPlanPojo setBusinessModelIdLong(Long bizctrlrangeLong) {
        this.businessModelIdLong = bizctrlrangeLong;
        return this;
    }

    public RuleBatchPlanPojo setDatasetIdLong(Long datasetLong) {
        this.datasetIdLong = datasetLong;
        return this;
    }

    public RuleBatchPlanPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public RuleBatchPlanPojo setHeadRuleBatchPlanRowPojo(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo) {
        this.headRuleBatchPlanRowPojo = headRuleBatchPlanRowPojo;
        return this;
    }

    public RuleBatchPlanPojo setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public RuleBatchPlanPojo setPageIdString(String pageId) {
        this.pageIdString = pageId;
        return this;
    }

    public RuleBatchPlanPojo setReleaseRuleIdLongList(java.util.List<Long> releasedRuleIdLongList) {
        this.releaseRuleIdLongList = releasedRuleIdLongList;
        return this;
    }

    public RuleBatchPlanPojo setCreatedBoolean(Boolean createdBoolean) {
        this.createdBoolean = createdBoolean;
        return this;
    }

    public RuleBatchPlanPojo setRuleBatchPlanRowPojoList(List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
        return this;
    }

    public RuleBatchPlanPojo setTemplateRuleManageRowPojo(RuleManageRowPojo templateRuleManageRowPojo) {
        this.templateRuleManageRowPojo = templateRuleManageRowPojo;
        return this;
    }

    public RuleBatchPlanPojo setSelectRowIdStringList(java.util.List<String> idStringList) {
        this.selectRowIdStringList = idStringList;
        return this;
    }

    public RuleBatchPlanPojo setSelectAllBoolean(Boolean selectAllBoolean) {
        this.selectAllBoolean = selectAllBoolean;
        return this;
    }

    public RuleBatchPlanPojo setNameString(Object name) {
        this.nameString = name == null ? null : name.toString();
        return this;
    }
    public String getPageIdString() {
        return pageIdString;
    }

    public RuleBatchPlanPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }
}

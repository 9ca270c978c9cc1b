// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.Collection;
import java.util.List;

public class RuleBatchPlanPojo {

    public RuleBatchPlanPojo() {
    }

    public Long getModelIdLong() {
        return null;
    }

    public Boolean getCreatedBoolean() {
        return null;
    }

    public Collection<?> getReleaseRuleIdLongList() {
        return null;
    }

    public Long getDatasetIdLong() {
        return null;
    }

    public RuleBatchPlanRowPojo getHeadRuleBatchPlanRowPojo() {
        return null;
    }

    public RuleManageRowPojo getTemplateRuleManageRowPojo() {
        return null;
    }

    public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
        return null;
    }

    public Boolean getSelectAllBoolean() {
        return null;
    }

    public Collection<Object> getSelectRowIdStringList() {
        return null;
    }

    public Long getIdLong() {
        return null;
    }

    public Long getBusinessModelIdLong() {
        return null;
    }

    public CharSequence getNumberString() {
        return null;
    }

    public String getNameString() {
        return null;
    }

    public RuleBatchPlanPojo setModelIdLong(Object modelLong) {
        return this;
    }

    public RuleBatchPlanPojo setBusinessModelIdLong(Object bizctrlrangeLong) {
        return this;
    }

    public RuleBatchPlanPojo setDatasetIdLong(Object datasetLong) {
        return this;
    }

    public RuleBatchPlanPojo setNumberString(Object numberString) {
        return this;
    }

    public RuleBatchPlanPojo setHeadRuleBatchPlanRowPojo(Object headRuleBatchPlanRowPojo) {
        return this;
    }

    public RuleBatchPlanPojo setIdLong(Object object) {
        return this;
    }

    public RuleBatchPlanPojo setPageIdString(Object pageId) {
        return this;
    }

    public RuleBatchPlanPojo setReleaseRuleIdLongList(Object releasedRuleIdLongList) {
        return this;
    }

    public RuleBatchPlanPojo setCreatedBoolean(Object flag) {
        return this;
    }

    public RuleBatchPlanPojo setRuleBatchPlanRowPojoList(Object object) {
        return this;
    }

    public RuleBatchPlanPojo setTemplateRuleManageRowPojo(Object templateRuleManageRowPojo) {
        return this;
    }

    public RuleBatchPlanPojo setSelectRowIdStringList(Object idStringList) {
        return this;
    }

    public RuleBatchPlanPojo setSelectAllBoolean(Object object) {
        return this;
    }

    public RuleBatchPlanPojo setNameString(Object name) {
        return this;
    }
}

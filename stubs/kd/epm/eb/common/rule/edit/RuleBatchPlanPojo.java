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

    public Object getCreatedBoolean() {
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

    public Object getSelectAllBoolean() {
        return null;
    }

    public Collection<Object> getSelectRowIdStringList() {
        return null;
    }

    public Object getIdLong() {
        return null;
    }

    public Long getBusinessModelIdLong() {
        return null;
    }

    public CharSequence getNumberString() {
        return null;
    }

    public Object getNameString() {
        return null;
    }

    public void setModelIdLong(Object modelLong) {
    }

    public void setBusinessModelIdLong(Object bizctrlrangeLong) {
    }

    public void setDatasetIdLong(Object datasetLong) {
    }

    public void setNumberString(Object numberString) {
    }

    public void setHeadRuleBatchPlanRowPojo(Object headRuleBatchPlanRowPojo) {
    }

    public void setIdLong(Object object) {
    }

    public void setPageIdString(Object pageId) {
    }

    public void setReleaseRuleIdLongList(Object releasedRuleIdLongList) {
    }

    public void setCreatedBoolean(Object flag) {
    }

    public void setRuleBatchPlanRowPojoList(Object object) {
    }

    public void setTemplateRuleManageRowPojo(Object templateRuleManageRowPojo) {
    }

    public void setSelectRowIdStringList(Object idStringList) {
    }

    public void setSelectAllBoolean(Object object) {
    }

    public void setNameString(Object name) {
    }
}

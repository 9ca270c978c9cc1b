// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RuleManageRowPojo {

    public RuleManageRowPojo() {
    }

    public String getIdString() {
        return null;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return null;
    }

    public Object getReadOnlyBoolean() {
        return null;
    }

    public String getDimensionNumberString() {
        return null;
    }

    public String getMainDimViewIdString() {
        return null;
    }

    public Object getModelIdLongString() {
        return null;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return null;
    }

    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return null;
    }

    public Object getBusinessModelIdLongString() {
        return null;
    }

    public void setIdString(Object string) {
    }

    public void setNameString(Object nameString) {
    }

    public void setNoteString(Object noteString) {
    }

    public void setRuleRangePojoList(List ruleRangePojoList) {
    }

    public String getExecuterangeString() {
        return null;
    }

    public void setBusinessModelIdLongString(Object string) {
    }

    public void setBusinessModelNameString(Object nameString) {
    }

    public void setMainDimViewIdString(Object mainDimViewIdStr) {
    }

    public void setEnableBoolean(Object flag) {
    }

    public CharSequence getNameString() {
        return null;
    }

    public void setIndividualRuleRangePojoList(List individualRuleRangePojoList) {
    }

    public Integer getOrderNumberInteger() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public Object getTypeString() {
        return null;
    }

    public void setModelIdLongString(Object string) {
    }

    public void setSelectDimensionNumberString(Object dimensionNumberString) {
    }

    public Collection<?> getExecuterangePojoList() {
        return null;
    }

    public void setDimensionOptionPojoList(List dimensionOptionPojoList) {
    }

    public void setOrderNumberInteger(Object orderNumberInteger) {
    }

    public void setRuleView(Map ruleView) {
    }

    public void setTypeString(Object object) {
    }

    public void setDimensionNumberString(Object number) {
    }

    public void setExecuterangeString(Object executerangeString) {
    }

    public void setExecuterangePojoList(Object executerangePojoList) {
    }

    public void setFormulaPojoList(Object formulaPojoList) {
    }

    public void setMainDimViewNumberString(Object viewNumber) {
    }

    public void setSavedInDbBoolean(boolean flag) {
    }

    public Object getEnableBoolean() {
        return null;
    }

    public void setExpandBoolean(boolean flag) {
    }

    public void setExpandTipString(Object object) {
    }

    public Object getNoteString() {
        return null;
    }

    public Object getMainDimViewNumberString() {
        return null;
    }

    public void setNumberString(Object autoIncrementRuleNumberString) {
    }

    public void setReadOnlyBoolean(Object object) {
    }

    public Object getDisableCommonScopeBoolean() {
        return null;
    }

    public void setDisableCommonScopeBoolean(boolean notEmpty) {
    }

    public Object getSavedInDbBoolean() {
        return null;
    }
}

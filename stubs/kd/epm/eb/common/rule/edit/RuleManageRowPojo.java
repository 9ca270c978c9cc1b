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

    public Boolean getReadOnlyBoolean() {
        return null;
    }

    public String getDimensionNumberString() {
        return null;
    }

    public String getMainDimViewIdString() {
        return null;
    }

    public String getModelIdLongString() {
        return null;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return null;
    }

    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return null;
    }

    public String getBusinessModelIdLongString() {
        return null;
    }

    public RuleManageRowPojo setIdString(Object string) {
        return this;
    }

    public RuleManageRowPojo setNameString(Object nameString) {
        return this;
    }

    public RuleManageRowPojo setNoteString(Object noteString) {
        return this;
    }

    public RuleManageRowPojo setRuleRangePojoList(List ruleRangePojoList) {
        return this;
    }

    public String getExecuterangeString() {
        return null;
    }

    public RuleManageRowPojo setBusinessModelIdLongString(Object string) {
        return this;
    }

    public RuleManageRowPojo setBusinessModelNameString(Object nameString) {
        return this;
    }

    public RuleManageRowPojo setMainDimViewIdString(Object mainDimViewIdStr) {
        return this;
    }

    public RuleManageRowPojo setEnableBoolean(Object flag) {
        return this;
    }

    public CharSequence getNameString() {
        return null;
    }

    public RuleManageRowPojo setIndividualRuleRangePojoList(List individualRuleRangePojoList) {
        return this;
    }

    public Integer getOrderNumberInteger() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public String getTypeString() {
        return null;
    }

    public RuleManageRowPojo setModelIdLongString(Object string) {
        return this;
    }

    public RuleManageRowPojo setSelectDimensionNumberString(Object dimensionNumberString) {
        return this;
    }

    public Collection<?> getExecuterangePojoList() {
        return null;
    }

    public RuleManageRowPojo setDimensionOptionPojoList(List dimensionOptionPojoList) {
        return this;
    }

    public RuleManageRowPojo setOrderNumberInteger(Object orderNumberInteger) {
        return this;
    }

    public RuleManageRowPojo setRuleView(Map ruleView) {
        return this;
    }

    public RuleManageRowPojo setTypeString(Object object) {
        return this;
    }

    public RuleManageRowPojo setDimensionNumberString(Object number) {
        return this;
    }

    public RuleManageRowPojo setExecuterangeString(Object executerangeString) {
        return this;
    }

    public RuleManageRowPojo setExecuterangePojoList(Object executerangePojoList) {
        return this;
    }

    public RuleManageRowPojo setFormulaPojoList(Object formulaPojoList) {
        return this;
    }

    public RuleManageRowPojo setMainDimViewNumberString(Object viewNumber) {
        return this;
    }

    public RuleManageRowPojo setSavedInDbBoolean(boolean flag) {
        return this;
    }

    public Boolean getEnableBoolean() {
        return null;
    }

    public RuleManageRowPojo setExpandBoolean(boolean flag) {
        return this;
    }

    public RuleManageRowPojo setExpandTipString(Object object) {
        return this;
    }

    public String getNoteString() {
        return null;
    }

    public String getMainDimViewNumberString() {
        return null;
    }

    public RuleManageRowPojo setNumberString(Object autoIncrementRuleNumberString) {
        return this;
    }

    public RuleManageRowPojo setReadOnlyBoolean(Object object) {
        return this;
    }

    public Boolean getDisableCommonScopeBoolean() {
        return null;
    }

    public RuleManageRowPojo setDisableCommonScopeBoolean(boolean notEmpty) {
        return this;
    }

    public Boolean getSavedInDbBoolean() {
        return null;
    }
}

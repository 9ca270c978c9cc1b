// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RuleManageRowPojo {
    private String ruleBatchIdString;

    private String idString;
    private List<FormulaPojo> formulaPojoList;
    private Boolean readOnlyBoolean;
    private String dimensionNumberString;
    private String mainDimViewIdString;
    private String modelIdLongString;
    private List<RuleRangePojo> ruleRangePojoList;
    private List<RuleRangePojo> individualRuleRangePojoList;
    private String businessModelIdLongString;
    private String nameString;
    private String noteString;
    private String executerangeString;
    private String businessModelNameString;
    private Boolean enableBoolean;
    private Integer orderNumberInteger;
    private String numberString;
    private String typeString;
    private String selectDimensionNumberString;
    private java.util.List<ExecuterangePojo> executerangePojoList;
    private List dimensionOptionPojoList;
    private Map ruleView;
    private String mainDimViewNumberString;
    private Boolean savedInDbBoolean;
    private boolean expandBoolean;
    private String expandTipString;
    private Boolean disableCommonScopeBoolean;

    public RuleManageRowPojo() {
    }

    public String getIdString() {
        return idString;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public String getMainDimViewIdString() {
        return mainDimViewIdString;
    }

    public String getModelIdLongString() {
        return modelIdLongString;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return individualRuleRangePojoList;
    }

    public String getBusinessModelIdLongString() {
        return businessModelIdLongString;
    }

    public RuleManageRowPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public RuleManageRowPojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public RuleManageRowPojo setNoteString(String noteString) {
        this.noteString = noteString;
        return this;
    }

    public RuleManageRowPojo setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = (List<RuleRangePojo>) (Object) ruleRangePojoList;
        return this;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public RuleManageRowPojo setBusinessModelIdLongString(String businessModelIdLongString) {
        this.businessModelIdLongString = businessModelIdLongString;
        return this;
    }

    public RuleManageRowPojo setBusinessModelNameString(String nameString) {
        this.businessModelNameString = nameString;
        return this;
    }

    public RuleManageRowPojo setMainDimViewIdString(String mainDimViewIdStr) {
        this.mainDimViewIdString = mainDimViewIdStr;
        return this;
    }

    public RuleManageRowPojo setEnableBoolean(Boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public RuleManageRowPojo setIndividualRuleRangePojoList(List<RuleRangePojo> individualRuleRangePojoList) {
        this.individualRuleRangePojoList = (List<RuleRangePojo>) (Object) individualRuleRangePojoList;
        return this;
    }

    public Integer getOrderNumberInteger() {
        return orderNumberInteger;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getTypeString() {
        return typeString;
    }

    public RuleManageRowPojo setModelIdLongString(String modelIdLongString) {
        this.modelIdLongString = modelIdLongString;
        return this;
    }

    public RuleManageRowPojo setSelectDimensionNumberString(String dimensionNumberString) {
        this.selectDimensionNumberString = dimensionNumberString;
        return this;
    }

    public java.util.List<ExecuterangePojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public RuleManageRowPojo setDimensionOptionPojoList(List dimensionOptionPojoList) {
        this.dimensionOptionPojoList = dimensionOptionPojoList;
        return this;
    }

    public RuleManageRowPojo setOrderNumberInteger(Integer orderNumberInteger) {
        this.orderNumberInteger = orderNumberInteger;
        return this;
    }

    public RuleManageRowPojo setRuleView(Map ruleView) {
        this.ruleView = ruleView;
        return this;
    }

    public RuleManageRowPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public RuleManageRowPojo setDimensionNumberString(String number) {
        this.dimensionNumberString = number;
        return this;
    }

    public RuleManageRowPojo setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
        return this;
    }

    public RuleManageRowPojo setExecuterangePojoList(java.util.List<ExecuterangePojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
        return this;
    }

    public RuleManageRowPojo setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
        return this;
    }

    public RuleManageRowPojo setMainDimViewNumberString(String viewNumber) {
        this.mainDimViewNumberString = viewNumber;
        return this;
    }

    public RuleManageRowPojo setSavedInDbBoolean(Boolean savedInDbBoolean) {
        this.savedInDbBoolean = savedInDbBoolean;
        return this;
    }

    public Boolean getEnableBoolean() {
        return enableBoolean;
    }

    public RuleManageRowPojo setExpandBoolean(boolean expandBoolean) {
        this.expandBoolean = expandBoolean;
        return this;
    }

    public RuleManageRowPojo setExpandTipString(String expandTipString) {
        this.expandTipString = expandTipString;
        return this;
    }

    public String getNoteString() {
        return noteString;
    }

    public String getMainDimViewNumberString() {
        return mainDimViewNumberString;
    }

    public RuleManageRowPojo setNumberString(String autoIncrementRuleNumberString) {
        this.numberString = autoIncrementRuleNumberString;
        return this;
    }

    public RuleManageRowPojo setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
        return this;
    }

    public Boolean getDisableCommonScopeBoolean() {
        return disableCommonScopeBoolean;
    }

    public RuleManageRowPojo setDisableCommonScopeBoolean(Boolean notEmpty) {
        this.disableCommonScopeBoolean = notEmpty;
        return this;
    }

    public Boolean getSavedInDbBoolean() {
        return savedInDbBoolean;
    }
    public String getBusinessModelNameString() {
        return businessModelNameString;
    }

    public String getSelectDimensionNumberString() {
        return selectDimensionNumberString;
    }

    public List getDimensionOptionPojoList() {
        return dimensionOptionPojoList;
    }

    public Map getRuleView() {
        return ruleView;
    }

    public boolean getExpandBoolean() {
        return expandBoolean;
    }

    public String getExpandTipString() {
        return expandTipString;
    }

    public String getRuleBatchIdString() {
        return ruleBatchIdString;
    }

    public RuleManageRowPojo setRuleBatchIdString(String ruleBatchIdString) {
        this.ruleBatchIdString = ruleBatchIdString;
        return this;
    }
}

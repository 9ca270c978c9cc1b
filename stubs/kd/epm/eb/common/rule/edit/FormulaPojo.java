// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

public class FormulaPojo {
    private Boolean needDependBoolean;
    private String tipString;

    private String typeString;
    private String uuidString;
    private List<FormulaMembPojo> notMainMemberList;
    private String viewIdString;
    private String numberString;
    private java.util.List<String> individualDimensionNumberStringList;
    private String mainMemberIdString;
    private String viewNumberString;
    private String valueString;
    private String toolEnumKeyString;
    private List<FormulaPojo> subFormulaPojoList;
    private String mainDimNumber;
    private FormulaPojo childFormulaPojo;
    private String keyString;
    private String showNumberString;
    private StylePojo stylePojo;
    private String idString;
    private Integer aggType;
    private boolean periodShift;
    private boolean newFun;
    private Integer dimMemberRangeIndex;
    private Boolean removeBoolean;
    private FormulaPojo attributePojo;
    private FormulaPojo childFormulaPojoByAttributeVal;
    private String callbackMethodNameString;

    public FormulaPojo() {
    }

    public String getTypeString() {
        return typeString;
    }

    public String getUuidString() {
        return uuidString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public String getNumberString() {
        return numberString;
    }

    public java.util.List<String> getIndividualDimensionNumberStringList() {
        return individualDimensionNumberStringList;
    }

    public FormulaPojo setUuidString(String simpleUuidIdString) {
        this.uuidString = simpleUuidIdString;
        return this;
    }

    public FormulaPojo setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
        return this;
    }

    public FormulaPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public FormulaPojo setViewNumberString(String viewNumber) {
        this.viewNumberString = viewNumber;
        return this;
    }

    public String getValueString() {
        return valueString;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public FormulaPojo setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
        return this;
    }

    public FormulaPojo setValueString(String itemString) {
        this.valueString = itemString;
        return this;
    }

    public FormulaPojo setIndividualDimensionNumberStringList(java.util.List<String> individualDimensionNumberStringList) {
        this.individualDimensionNumberStringList = (List<String>) (Object) individualDimensionNumberStringList;
        return this;
    }

    public String getKeyString() {
        return keyString;
    }

    public FormulaPojo setNumberString(String number) {
        this.numberString = number;
        return this;
    }

    public FormulaPojo setShowNumberString(String showNumber) {
        this.showNumberString = showNumber;
        return this;
    }

    public FormulaPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public FormulaPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public FormulaPojo setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
        return this;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public String getMainMemberIdString() {
        return mainMemberIdString;
    }

    public FormulaPojo setAggType(Integer aggType) {
        this.aggType = aggType;
        return this;
    }

    public FormulaPojo setPeriodShift(boolean periodShift) {
        this.periodShift = periodShift;
        return this;
    }

    public FormulaPojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }

    public FormulaPojo setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
        return this;
    }

    public FormulaPojo setNewFun(boolean newFun) {
        this.newFun = newFun;
        return this;
    }

    public FormulaPojo setToolEnumKeyString(String functionName) {
        this.toolEnumKeyString = functionName;
        return this;
    }

    public FormulaPojo setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = (List<FormulaPojo>) (Object) subFormulaPojoList;
        return this;
    }

    public FormulaPojo setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
        return this;
    }

    public Integer getDimMemberRangeIndex() {
        return dimMemberRangeIndex;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public FormulaPojo getAttributePojo() {
        return attributePojo;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return childFormulaPojoByAttributeVal;
    }

    public FormulaPojo setDimMemberRangeIndex(Integer dimMemberRangeIndex) {
        this.dimMemberRangeIndex = dimMemberRangeIndex;
        return this;
    }

    public FormulaPojo setAttributePojo(FormulaPojo attributePojo) {
        this.attributePojo = attributePojo;
        return this;
    }

    public FormulaPojo setChildFormulaPojoByAttributeVal(FormulaPojo childFormulaPojoByAttributeVal) {
        this.childFormulaPojoByAttributeVal = childFormulaPojoByAttributeVal;
        return this;
    }

    public FormulaPojo setCallbackMethodNameString(String callbackMethodNameString) {
        this.callbackMethodNameString = callbackMethodNameString;
        return this;
    }
    public String getShowNumberString() {
        return showNumberString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public String getIdString() {
        return idString;
    }

    public Integer getAggType() {
        return aggType;
    }

    public boolean getPeriodShift() {
        return periodShift;
    }

    public boolean getNewFun() {
        return newFun;
    }

    public String getCallbackMethodNameString() {
        return callbackMethodNameString;
    }

    public boolean isNewFun() {
        return newFun;
    }

    public FormulaPojo setNeedDependBoolean(Boolean needDependBoolean) {
        this.needDependBoolean = needDependBoolean;
        return this;
    }

    public Boolean getNeedDependBoolean() {
        return needDependBoolean;
    }

    public FormulaPojo setTipString(String tipString) {
        this.tipString = tipString;
        return this;
    }

    public FormulaPojo setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
        return this;
    }
}

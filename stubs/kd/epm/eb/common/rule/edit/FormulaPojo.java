// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

public class FormulaPojo {

    public FormulaPojo() {
    }

    public String getTypeString() {
        return null;
    }

    public CharSequence getUuidString() {
        return null;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return null;
    }

    public String getViewIdString() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public List<String> getIndividualDimensionNumberStringList() {
        return null;
    }

    public FormulaPojo setUuidString(Object simpleUuidIdString) {
        return this;
    }

    public FormulaPojo setMainMemberIdString(Object string) {
        return this;
    }

    public FormulaPojo setTypeString(String string) {
        return this;
    }

    public FormulaPojo setViewNumberString(Object viewNumber) {
        return this;
    }

    public String getValueString() {
        return null;
    }

    public String getToolEnumKeyString() {
        return null;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return null;
    }

    public String getMainDimNumber() {
        return null;
    }

    public FormulaPojo getChildFormulaPojo() {
        return null;
    }

    public FormulaPojo setNotMainMemberList(Object arrayList) {
        return this;
    }

    public FormulaPojo setValueString(Object itemString) {
        return this;
    }

    public FormulaPojo setIndividualDimensionNumberStringList(List individualDimensionNumberStringList) {
        return this;
    }

    public String getKeyString() {
        return null;
    }

    public FormulaPojo setNumberString(Object number) {
        return this;
    }

    public FormulaPojo setShowNumberString(Object showNumber) {
        return this;
    }

    public FormulaPojo setStylePojo(StylePojo stylePojo) {
        return this;
    }

    public FormulaPojo setIdString(Object object) {
        return this;
    }

    public FormulaPojo setMainDimNumber(String mainDimNumber) {
        return this;
    }

    public String getViewNumberString() {
        return null;
    }

    public String getMainMemberIdString() {
        return null;
    }

    public FormulaPojo setAggType(Integer value) {
        return this;
    }

    public FormulaPojo setPeriodShift(boolean flag) {
        return this;
    }

    public FormulaPojo setKeyString(Object string) {
        return this;
    }

    public FormulaPojo setViewIdString(Object object) {
        return this;
    }

    public FormulaPojo setNewFun(boolean flag) {
        return this;
    }

    public FormulaPojo setToolEnumKeyString(String functionName) {
        return this;
    }

    public FormulaPojo setSubFormulaPojoList(List subFormulaPojoList) {
        return this;
    }

    public FormulaPojo setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        return this;
    }

    public int getDimMemberRangeIndex() {
        return 0;
    }

    public Boolean getRemoveBoolean() {
        return null;
    }

    public FormulaPojo getAttributePojo() {
        return null;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return null;
    }

    public FormulaPojo setDimMemberRangeIndex(int value) {
        return this;
    }

    public FormulaPojo setAttributePojo(FormulaPojo formulaPojo) {
        return this;
    }

    public FormulaPojo setChildFormulaPojoByAttributeVal(FormulaPojo childFormulaPojo) {
        return this;
    }

    public FormulaPojo setCallbackMethodNameString(Object object) {
        return this;
    }
}

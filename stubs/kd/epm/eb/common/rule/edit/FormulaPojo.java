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

    public void setUuidString(Object simpleUuidIdString) {
    }

    public void setMainMemberIdString(Object string) {
    }

    public void setTypeString(String string) {
    }

    public void setViewNumberString(Object viewNumber) {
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

    public void setNotMainMemberList(Object arrayList) {
    }

    public void setValueString(Object itemString) {
    }

    public void setIndividualDimensionNumberStringList(List individualDimensionNumberStringList) {
    }

    public String getKeyString() {
        return null;
    }

    public void setNumberString(Object number) {
    }

    public void setShowNumberString(Object showNumber) {
    }

    public void setStylePojo(StylePojo stylePojo) {
    }

    public void setIdString(Object object) {
    }

    public void setMainDimNumber(String mainDimNumber) {
    }

    public String getViewNumberString() {
        return null;
    }

    public Object getMainMemberIdString() {
        return null;
    }

    public void setAggType(Integer value) {
    }

    public void setPeriodShift(boolean flag) {
    }

    public void setKeyString(Object string) {
    }

    public void setViewIdString(Object object) {
    }

    public void setNewFun(boolean flag) {
    }

    public void setToolEnumKeyString(String functionName) {
    }

    public void setSubFormulaPojoList(List subFormulaPojoList) {
    }

    public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
    }

    public int getDimMemberRangeIndex() {
        return 0;
    }

    public Object getRemoveBoolean() {
        return null;
    }

    public FormulaPojo getAttributePojo() {
        return null;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return null;
    }

    public void setDimMemberRangeIndex(int value) {
    }

    public void setAttributePojo(FormulaPojo formulaPojo) {
    }

    public void setChildFormulaPojoByAttributeVal(FormulaPojo childFormulaPojo) {
    }

    public void setCallbackMethodNameString(Object object) {
    }
}

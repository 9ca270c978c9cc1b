// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class FormulaMembPojo {

    public FormulaMembPojo() {
    }

    public boolean isVariable() {
        return false;
    }

    public String getNumberString() {
        return null;
    }

    public String getViewIdString() {
        return null;
    }

    public String getDimNumber() {
        return null;
    }

    public CharSequence getMemberIdString() {
        return null;
    }

    public Object getNameString() {
        return null;
    }

    public void setDimNumber(Object dimensionNumberString) {
    }

    public void setDimensionNameString(Object name) {
    }

    public void setViewIdString(Object viewIdStr) {
    }

    public void setViewNumberString(Object viewNumber) {
    }

    public void setViewNameString(Object viewName) {
    }

    public void setNumberString(Object numberString) {
    }

    public void setNameString(Object name) {
    }

    public String getViewNumberString() {
        return null;
    }

    public void setShowNumberString(Object showNumber) {
    }

    public void setVariable(Object object) {
    }

    public void setMemberIdString(Object string) {
    }
}

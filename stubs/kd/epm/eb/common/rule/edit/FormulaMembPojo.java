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

    public String getNameString() {
        return null;
    }

    public FormulaMembPojo setDimNumber(Object dimensionNumberString) {
        return this;
    }

    public FormulaMembPojo setDimensionNameString(Object name) {
        return this;
    }

    public FormulaMembPojo setViewIdString(Object viewIdStr) {
        return this;
    }

    public FormulaMembPojo setViewNumberString(Object viewNumber) {
        return this;
    }

    public FormulaMembPojo setViewNameString(Object viewName) {
        return this;
    }

    public FormulaMembPojo setNumberString(Object numberString) {
        return this;
    }

    public FormulaMembPojo setNameString(Object name) {
        return this;
    }

    public String getViewNumberString() {
        return null;
    }

    public FormulaMembPojo setShowNumberString(Object showNumber) {
        return this;
    }

    public FormulaMembPojo setVariable(Object object) {
        return this;
    }

    public FormulaMembPojo setMemberIdString(Object string) {
        return this;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

public class FormulaMembPojo {

    private boolean variable;
    private String numberString;
    private String viewIdString;
    private String dimNumber;
    private String memberIdString;
    private String nameString;
    private String dimensionNameString;
    private String viewNumberString;
    private String viewNameString;
    private String showNumberString;

    public FormulaMembPojo() {
    }

    public boolean isVariable() {
        return variable;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public String getNameString() {
        return nameString;
    }

    public FormulaMembPojo setDimNumber(String dimensionNumberString) {
        this.dimNumber = dimensionNumberString;
        return this;
    }

    public FormulaMembPojo setDimensionNameString(String name) {
        this.dimensionNameString = name;
        return this;
    }

    public FormulaMembPojo setViewIdString(String viewIdStr) {
        this.viewIdString = viewIdStr;
        return this;
    }

    public FormulaMembPojo setViewNumberString(String viewNumber) {
        this.viewNumberString = viewNumber;
        return this;
    }

    public FormulaMembPojo setViewNameString(String viewName) {
        this.viewNameString = viewName;
        return this;
    }

    public FormulaMembPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public FormulaMembPojo setNameString(String name) {
        this.nameString = name;
        return this;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public FormulaMembPojo setShowNumberString(String showNumber) {
        this.showNumberString = showNumber;
        return this;
    }

    public FormulaMembPojo setVariable(boolean variable) {
        this.variable = variable;
        return this;
    }

    public FormulaMembPojo setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
        return this;
    }
    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public String getViewNameString() {
        return viewNameString;
    }

    public String getShowNumberString() {
        return showNumberString;
    }

}

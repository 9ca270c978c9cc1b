// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

public class FuzzyMatchingMemberPojo {

    private String numberString;
    private String showNumberString;
    private String nameString;
    private String viewIdString;
    private String viewNumberString;
    private boolean defalutBoolean;

    public FuzzyMatchingMemberPojo() {
    }

    public String getNumberString() {
        return numberString;
    }

    public FuzzyMatchingMemberPojo setNumberString(String number) {
        this.numberString = number;
        return this;
    }

    public FuzzyMatchingMemberPojo setShowNumberString(String showNumber) {
        this.showNumberString = showNumber;
        return this;
    }

    public FuzzyMatchingMemberPojo setNameString(String name) {
        this.nameString = name;
        return this;
    }

    public FuzzyMatchingMemberPojo setViewIdString(String mainDimViewIdString) {
        this.viewIdString = mainDimViewIdString;
        return this;
    }

    public FuzzyMatchingMemberPojo setViewNumberString(String mainDimViewNumberString) {
        this.viewNumberString = mainDimViewNumberString;
        return this;
    }

    public FuzzyMatchingMemberPojo setDefalutBoolean(boolean defalutBoolean) {
        this.defalutBoolean = defalutBoolean;
        return this;
    }
    public String getShowNumberString() {
        return showNumberString;
    }

    public String getNameString() {
        return nameString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public boolean getDefalutBoolean() {
        return defalutBoolean;
    }

}

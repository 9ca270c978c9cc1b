// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class FuzzyMatchingMemberPojo {

    public FuzzyMatchingMemberPojo() {
    }

    public String getNumberString() {
        return null;
    }

    public FuzzyMatchingMemberPojo setNumberString(Object number) {
        return this;
    }

    public FuzzyMatchingMemberPojo setShowNumberString(Object showNumber) {
        return this;
    }

    public FuzzyMatchingMemberPojo setNameString(Object name) {
        return this;
    }

    public FuzzyMatchingMemberPojo setViewIdString(Object mainDimViewIdString) {
        return this;
    }

    public FuzzyMatchingMemberPojo setViewNumberString(Object mainDimViewNumberString) {
        return this;
    }

    public FuzzyMatchingMemberPojo setDefalutBoolean(boolean flag) {
        return this;
    }
}

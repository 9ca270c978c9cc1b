// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class FuzzyMatchingMemberPojo {

    public FuzzyMatchingMemberPojo() {
    }

    public Object getNumberString() {
        return null;
    }

    public void setNumberString(Object number) {
    }

    public void setShowNumberString(Object showNumber) {
    }

    public void setNameString(Object name) {
    }

    public void setViewIdString(Object mainDimViewIdString) {
    }

    public void setViewNumberString(Object mainDimViewNumberString) {
    }

    public void setDefalutBoolean(boolean flag) {
    }
}

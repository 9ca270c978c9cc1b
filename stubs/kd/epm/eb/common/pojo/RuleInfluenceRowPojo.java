// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class RuleInfluenceRowPojo {

    public RuleInfluenceRowPojo() {
    }

    public String getNumberString() {
        return null;
    }

    public String getNameString() {
        return null;
    }

    public CharSequence getLeafString() {
        return null;
    }

    public RuleInfluenceRowPojo setNumberString(Object numberString) {
        return this;
    }

    public RuleInfluenceRowPojo setNameString(Object nameString) {
        return this;
    }

    public RuleInfluenceRowPojo setLeafString(Object object) {
        return this;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class RuleInfluenceRowPojo {

    public RuleInfluenceRowPojo() {
    }

    public Object getNumberString() {
        return null;
    }

    public Object getNameString() {
        return null;
    }

    public CharSequence getLeafString() {
        return null;
    }

    public void setNumberString(Object numberString) {
    }

    public void setNameString(Object nameString) {
    }

    public void setLeafString(Object object) {
    }
}

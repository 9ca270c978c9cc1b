// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class RuleReleaseRowPojo {

    public RuleReleaseRowPojo() {
    }

    public void setIdLong(Object idLong) {
    }

    public void setRuleNumberString(Object numberString) {
    }

    public void setRuleNameString(Object nameString) {
    }

    public void setRuleFormulashowString(Object formulashowString) {
    }

    public void setMagnificationTimesBigInteger(Object magnificationTimesBigInteger) {
    }

    public void setOriginRuleIdLong(Object idLong) {
    }

    public void setOriginRuleFormulashowString(Object formulashowString) {
    }

    public Object getIdLong() {
        return null;
    }

    public Object getOriginRuleIdLong() {
        return null;
    }

    public Object getRuleNumberString() {
        return null;
    }

    public Object getRuleNameString() {
        return null;
    }

    public Object getRuleFormulashowString() {
        return null;
    }

    public Object getOriginRuleFormulashowString() {
        return null;
    }

    public Integer getMagnificationTimesBigInteger() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class RuleReleaseRowPojo {

    public RuleReleaseRowPojo() {
    }

    public RuleReleaseRowPojo setIdLong(Object idLong) {
        return this;
    }

    public RuleReleaseRowPojo setRuleNumberString(Object numberString) {
        return this;
    }

    public RuleReleaseRowPojo setRuleNameString(Object nameString) {
        return this;
    }

    public RuleReleaseRowPojo setRuleFormulashowString(Object formulashowString) {
        return this;
    }

    public RuleReleaseRowPojo setMagnificationTimesBigInteger(Object magnificationTimesBigInteger) {
        return this;
    }

    public RuleReleaseRowPojo setOriginRuleIdLong(Object idLong) {
        return this;
    }

    public RuleReleaseRowPojo setOriginRuleFormulashowString(Object formulashowString) {
        return this;
    }

    public Long getIdLong() {
        return null;
    }

    public Long getOriginRuleIdLong() {
        return null;
    }

    public String getRuleNumberString() {
        return null;
    }

    public String getRuleNameString() {
        return null;
    }

    public String getRuleFormulashowString() {
        return null;
    }

    public String getOriginRuleFormulashowString() {
        return null;
    }

    public Integer getMagnificationTimesBigInteger() {
        return null;
    }
}

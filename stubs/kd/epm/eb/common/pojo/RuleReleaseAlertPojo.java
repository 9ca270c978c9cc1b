// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class RuleReleaseAlertPojo {

    public RuleReleaseAlertPojo() {
    }

    public String getMessageString() {
        return null;
    }

    public Boolean getReadOnlyBoolean() {
        return null;
    }

    public RuleReleaseAlertPojo setPageTitleString(Object object) {
        return this;
    }

    public RuleReleaseAlertPojo setReadOnlyBoolean(boolean flag) {
        return this;
    }

    public RuleReleaseAlertPojo setMessageString(String messageString) {
        return this;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class RuleReleaseAlertPojo {

    public RuleReleaseAlertPojo() {
    }

    public String getMessageString() {
        return null;
    }

    public Object getReadOnlyBoolean() {
        return null;
    }

    public void setPageTitleString(Object object) {
    }

    public void setReadOnlyBoolean(boolean flag) {
    }

    public void setMessageString(String messageString) {
    }
}

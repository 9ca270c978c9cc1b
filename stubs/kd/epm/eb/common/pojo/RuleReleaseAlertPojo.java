// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class RuleReleaseAlertPojo {

    private String messageString;
    private Boolean readOnlyBoolean;
    private String pageTitleString;

    public RuleReleaseAlertPojo() {
    }

    public String getMessageString() {
        return messageString;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public RuleReleaseAlertPojo setPageTitleString(String object) {
        this.pageTitleString = object;
        return this;
    }

    public RuleReleaseAlertPojo setReadOnlyBoolean(Boolean flag) {
        this.readOnlyBoolean = flag;
        return this;
    }

    public RuleReleaseAlertPojo setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }
    public String getPageTitleString() {
        return pageTitleString;
    }

}

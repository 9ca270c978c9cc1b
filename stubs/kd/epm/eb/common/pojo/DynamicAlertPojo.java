// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class DynamicAlertPojo {

    private String pageTitleString;
    private String titleString;
    private String operationTypeString;
    private Object stylePojo;
    private String descriptionString;
    private String messageString;
    private String returnBackParamString;

    public DynamicAlertPojo() {
    }

    public DynamicAlertPojo setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
        return this;
    }

    public DynamicAlertPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public DynamicAlertPojo setOperationTypeString(String read_more) {
        this.operationTypeString = read_more;
        return this;
    }

    public DynamicAlertPojo setStylePojo(Object stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public DynamicAlertPojo setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
        return this;
    }

    public DynamicAlertPojo setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public String getMessageString() {
        return messageString;
    }

    public String getTitleString() {
        return titleString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public String getReturnBackParamString() {
        return returnBackParamString;
    }
    public String getPageTitleString() {
        return pageTitleString;
    }

    public Object getStylePojo() {
        return stylePojo;
    }

}

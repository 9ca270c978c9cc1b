// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class DynamicAlertPojo {

    public DynamicAlertPojo() {
    }

    public void setPageTitleString(Object object) {
    }

    public void setTitleString(Object object) {
    }

    public void setOperationTypeString(String read_more) {
    }

    public void setStylePojo(Object stylePojo) {
    }

    public void setDescriptionString(Object object) {
    }

    public void setMessageString(Object string) {
    }

    public Object getOperationTypeString() {
        return null;
    }

    public CharSequence getMessageString() {
        return null;
    }

    public Object getTitleString() {
        return null;
    }

    public Object getDescriptionString() {
        return null;
    }

    public Object getReturnBackParamString() {
        return null;
    }
}

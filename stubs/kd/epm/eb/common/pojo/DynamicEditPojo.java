// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class DynamicEditPojo {

    public DynamicEditPojo() {
    }

    public Object getParamString() {
        return null;
    }

    public CharSequence getMessageString() {
        return null;
    }

    public void setParamString(Object typeString) {
    }

    public void setTitleString(Object object) {
    }

    public void setMessageString(Object nameString) {
    }

    public void setMaxLenthInteger(int value) {
    }

    public CharSequence getTitleString() {
        return null;
    }

    public Object getMaxLenthInteger() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class DynamicEditPojo {

    public DynamicEditPojo() {
    }

    public String getParamString() {
        return null;
    }

    public CharSequence getMessageString() {
        return null;
    }

    public DynamicEditPojo setParamString(Object typeString) {
        return this;
    }

    public DynamicEditPojo setTitleString(Object object) {
        return this;
    }

    public DynamicEditPojo setMessageString(Object nameString) {
        return this;
    }

    public DynamicEditPojo setMaxLenthInteger(int value) {
        return this;
    }

    public CharSequence getTitleString() {
        return null;
    }

    public Integer getMaxLenthInteger() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class DynamicEditPojo {

    private String paramString;
    private String messageString;
    private String titleString;
    private Integer maxLenthInteger;

    public DynamicEditPojo() {
    }

    public String getParamString() {
        return paramString;
    }

    public String getMessageString() {
        return messageString;
    }

    public DynamicEditPojo setParamString(String typeString) {
        this.paramString = typeString;
        return this;
    }

    public DynamicEditPojo setTitleString(String object) {
        this.titleString = object;
        return this;
    }

    public DynamicEditPojo setMessageString(String nameString) {
        this.messageString = nameString;
        return this;
    }

    public DynamicEditPojo setMaxLenthInteger(Integer value) {
        this.maxLenthInteger = value;
        return this;
    }

    public String getTitleString() {
        return titleString;
    }

    public Integer getMaxLenthInteger() {
        return maxLenthInteger;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class CustomPropertyPojo {

    public CustomPropertyPojo() {
    }

    public void setDimensionNameString(Object name) {
    }

    public void setDimensionNumberString(Object number) {
    }

    public void setCustomPropertyNameString(Object name) {
    }

    public void setCustomPropertyNumberString(Object number) {
    }

    public void setCustomPropertyValueNameString(Object name) {
    }

    public void setCustomPropertyValueNumberString(Object number) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class CustomPropertyPojo {

    public CustomPropertyPojo() {
    }

    public CustomPropertyPojo setDimensionNameString(Object name) {
        return this;
    }

    public CustomPropertyPojo setDimensionNumberString(Object number) {
        return this;
    }

    public CustomPropertyPojo setCustomPropertyNameString(Object name) {
        return this;
    }

    public CustomPropertyPojo setCustomPropertyNumberString(Object number) {
        return this;
    }

    public CustomPropertyPojo setCustomPropertyValueNameString(Object name) {
        return this;
    }

    public CustomPropertyPojo setCustomPropertyValueNumberString(Object number) {
        return this;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class CustomPropertyPojo {

    private String dimensionNameString;
    private String dimensionNumberString;
    private String customPropertyNameString;
    private String customPropertyNumberString;
    private String customPropertyValueNameString;
    private String customPropertyValueNumberString;

    public CustomPropertyPojo() {
    }

    public CustomPropertyPojo setDimensionNameString(String name) {
        this.dimensionNameString = name;
        return this;
    }

    public CustomPropertyPojo setDimensionNumberString(String number) {
        this.dimensionNumberString = number;
        return this;
    }

    public CustomPropertyPojo setCustomPropertyNameString(String name) {
        this.customPropertyNameString = name;
        return this;
    }

    public CustomPropertyPojo setCustomPropertyNumberString(String number) {
        this.customPropertyNumberString = number;
        return this;
    }

    public CustomPropertyPojo setCustomPropertyValueNameString(String name) {
        this.customPropertyValueNameString = name;
        return this;
    }

    public CustomPropertyPojo setCustomPropertyValueNumberString(String number) {
        this.customPropertyValueNumberString = number;
        return this;
    }
    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public String getCustomPropertyNameString() {
        return customPropertyNameString;
    }

    public String getCustomPropertyNumberString() {
        return customPropertyNumberString;
    }

    public String getCustomPropertyValueNameString() {
        return customPropertyValueNameString;
    }

    public String getCustomPropertyValueNumberString() {
        return customPropertyValueNumberString;
    }

}

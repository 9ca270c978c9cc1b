// Stand-in, not the real class: only what this project calls; it keeps what is set (a field row of the show layout).
package kd.epm.eb.common.analysereport.pojo.functions.steps;

public class FieldLayout implements java.io.Serializable {

    private int location;
    private Object fieldSource;
    private Object fieldType;
    private Object preText;
    private Object backText;
    private String title;
    private String showField;

    public FieldLayout() {
    }

    public int getLocation() {
        return location;
    }

    public Object getFieldSource() {
        return fieldSource;
    }

    public Object getFieldType() {
        return fieldType;
    }

    public Object getPreText() {
        return preText;
    }

    public Object getBackText() {
        return backText;
    }

    public String getTitle() {
        return title;
    }

    public String getShowField() {
        return showField;
    }

    public void setFieldSource(Object string) {
        this.fieldSource = string;
    }

    public void setFieldType(Object string) {
        this.fieldType = string;
    }

    public void setPreText(Object string) {
        this.preText = string;
    }

    public void setShowField(Object string) {
        this.showField = (String) string;
    }

    public void setBackText(Object string) {
        this.backText = string;
    }

    public void setLocation(Object intValue) {
        this.location = intValue == null ? 0 : (Integer) intValue;
    }

    public void setTitle(Object string) {
        this.title = (String) string;
    }
}

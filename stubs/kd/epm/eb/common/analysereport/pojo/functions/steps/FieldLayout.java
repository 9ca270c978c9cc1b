// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

public class FieldLayout {

    public FieldLayout() {
    }

    public int getLocation() {
        return 0;
    }

    public Object getFieldSource() {
        return null;
    }

    public Object getFieldType() {
        return null;
    }

    public Object getPreText() {
        return null;
    }

    public Object getBackText() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getShowField() {
        return null;
    }

    public void setFieldSource(Object string) {
    }

    public void setFieldType(Object string) {
    }

    public void setPreText(Object string) {
    }

    public void setShowField(Object string) {
    }

    public void setBackText(Object string) {
    }

    public void setLocation(Object intValue) {
    }

    public void setTitle(Object string) {
    }
}

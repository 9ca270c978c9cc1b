// Stand-in, not the real class: only what this project calls, with plain defaults; an element keeps its sign (its control key) and user objects.
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class Element {

    protected String sign;
    private final java.util.Map<String, Object> userObjects = new java.util.HashMap<>();

    public void setHeight(LocaleString height) {
    }

    public void setStyle(Style style) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setFontSize(int fontSize) {
    }

    public void setFieldTextAlign(String fieldTextAlign) {
    }

    public void setLabelDirection(String labelDirection) {
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    public Object getControl(Object view) {
        return null;
    }

    public String getSign() {
        return sign;
    }
}

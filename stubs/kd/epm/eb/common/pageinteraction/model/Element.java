// Stand-in, not the real class: only what this project calls, with plain defaults; an element keeps its sign (its control key) and user objects.
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class Element {

    protected String sign;
    private final java.util.Map<String, Object> userObjects = new java.util.HashMap<>();

    public void setHeight(LocaleString localeString) {
    }

    public void setStyle(Style style) {
    }

    public void setWidth(LocaleString localeString) {
    }

    public void setFontSize(int value) {
    }

    public void setFieldTextAlign(String string) {
    }

    public void setLabelDirection(String string) {
    }

    public void addUserObject(String string, Object string2) {
        userObjects.put(string, string2);
    }

    public Object getUserObject(String string) {
        return userObjects.get(string);
    }

    public Object getControl(Object view) {
        return null;
    }

    public String getSign() {
        return sign;
    }
}

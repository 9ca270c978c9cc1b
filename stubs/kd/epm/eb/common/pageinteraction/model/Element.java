// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class Element {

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
    }

    public Object getUserObject(String string) {
        return null;
    }

    public Object getControl(Object view) {
        return null;
    }

    public String getSign() {
        return null;
    }
}

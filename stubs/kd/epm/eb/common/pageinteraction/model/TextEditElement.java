// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its sign and user objects.
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class TextEditElement extends Element {

    public TextEditElement() {
    }

    public TextEditElement(String dimName, Object string, Object membermodel) {
        this.sign = string == null ? null : String.valueOf(string);
    }

    public void setHeight(LocaleString localeString) {
    }

    public void setStyle(Style style) {
    }

    public void setEditStyle(int value) {
    }

    public void setFieldStyle(int value) {
    }

    public void setWidth(LocaleString localeString) {
    }

    public void setFontSize(int value) {
    }

    public void setFieldTextAlign(String string) {
    }

    public void setLabelDirection(String string) {
    }

    public void setDbIgnore(boolean flag) {
    }

    public void addUserObject(String string, Long id) {
        super.addUserObject(string, id);
    }

    public void addUserObject(String string, String number) {
        super.addUserObject(string, number);
    }

    public void setMustInput(boolean flag) {
    }

    public void setQuickAddNew(boolean flag) {
    }

    public void setNumber(String number) {
    }
}

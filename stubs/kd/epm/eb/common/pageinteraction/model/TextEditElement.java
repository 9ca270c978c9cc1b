// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its sign and user objects.
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/**
 * Keeps only sign, as a string; dimName and membermodel are dropped, and every setter below stores
 * nothing.
 */
public class TextEditElement extends Element {

    public TextEditElement() {
    }

    public TextEditElement(String dimName, Object sign, Object membermodel) {
        this.sign = sign == null ? null : String.valueOf(sign);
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

    public void setFieldTextAlign(String fieldTextAlign) {
    }

    public void setLabelDirection(String labelDirection) {
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void addUserObject(String key, Long id) {
        super.addUserObject(key, id);
    }

    public void addUserObject(String key, String number) {
        super.addUserObject(key, number);
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    public void setNumber(String number) {
    }
}

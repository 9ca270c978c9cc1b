// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its key and field, and its runtime
// control is a field edit of that key.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldAp extends ControlAp {

    public FieldAp() {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setFieldTextAlign(String fieldTextAlign) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setStyle(Style style) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    private Object field;

    public <T extends kd.bos.metadata.entity.commonfield.Field<?>> T getField() {
        return (T) field;
    }

    private String key;

    public String getKey() {
        return key;
    }

    public void setForeColor(String foreColor) {
    }

    public void setName(Object localeString) {
    }

    public void setId(Object number) {
    }

    public void setKey(Object number) {
        this.key = number == null ? null : String.valueOf(number);
    }

    public void setBackColor(String backColor) {
    }

    /**
     * This stub always builds a plain field edit of this key, whatever the field type; the
     * platform builds the edit its field needs.
     */
    public Control buildRuntimeControl() {
        kd.bos.form.field.FieldEdit edit = new kd.bos.form.field.FieldEdit();
        edit.setKey(key);
        return edit;
    }

    public void setFieldFontSize(int fontSize) {
    }

    public void setFontSize(int fontSize) {
    }

    public void setComboShowType(int value) {
    }

    /**
     * Null in this stub; the platform gives the control's metadata.
     */
    public Object createControl() {
        return null;
    }

    public void setField(Object field) {
        this.field = field;
    }

    public void setCtlTips(Tips ctlTips) {
    }

    public void setLabelDirection(String labelDirection) {
    }

    public void setHidden(boolean hidden) {
    }

    public void setGrow(int value) {
    }

    public void setShrink(int value) {
    }

    public void setFieldId(String fieldId) {
    }
}

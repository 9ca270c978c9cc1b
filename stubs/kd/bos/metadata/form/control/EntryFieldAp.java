// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class EntryFieldAp extends FieldAp {

    public EntryFieldAp() {
    }

    public void setId(String fieldKey) {
    }

    public void setKey(String fieldKey) {
    }

    public void setName(LocaleString name) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setField(TextField textField) {
    }

    /**
     * Gives null in this stub, because its setKey(String) stores nothing; the platform's entry
     * field gives back the key it was set.
     */
    public String getKey() {
        return null;
    }

    public LocaleString getName() {
        return null;
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
    }

    public void setField(BasedataField baseData) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setField(Field field) {
    }

    public void setFieldTextAlign(String fieldTextAlign) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setStyle(Style style) {
    }

    public void setLabelDirection(String labelDirection) {
    }

    public void setFontWeight(String fontWeight) {
    }
}

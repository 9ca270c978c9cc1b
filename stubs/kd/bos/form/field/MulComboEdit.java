// Stand-in, not the real class: only what this project calls, with plain defaults; its property is the field's
// MulComboProp (items and default) that the form's metadata gives (the runner's mulcombo: event), else null.
package kd.bos.form.field;

import java.util.List;

public class MulComboEdit extends kd.bos.form.control.Control {

    public MulComboEdit() {
    }

    public void setComboItems(List items) {
    }

    public void setKey(String controlKey) {
    }

    public void setModel(Object model) {
    }

    public void setView(Object view) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setEntryKey(String entryKey) {
    }

    public void setEntryControlKey(String entryControlKey) {
    }

    private Object property;

    public Object getProperty() {
        return property;
    }

    /** The field's property from the form's metadata (the runner sets it). */
    public void setRunnerProperty(Object property) {
        this.property = property;
    }
}

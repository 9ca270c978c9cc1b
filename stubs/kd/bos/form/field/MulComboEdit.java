// Stand-in, not the real class: only what this project calls, with plain defaults.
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

    public void setEntryKey(String string) {
    }

    public void setEntryControlKey(String string) {
    }

    public Object getProperty() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends kd.bos.form.control.Control {

    public ComboEdit() {
    }

    public void setMustInput(boolean flag) {
    }

    public Object getProperty() {
        return null;
    }

    public void setCaption(LocaleString localeString) {
    }

    public void setComboItems(Object object) {
    }

    public void setView(Object view) {
    }

    public void setKey(Object controlKey) {
    }

    public void setModel(Object model) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setEntryKey(String string) {
    }

    public void setEntryControlKey(String string) {
    }

    public void setComboInputable(boolean flag) {
    }
}

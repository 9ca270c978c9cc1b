// Stand-in, not the real class: only what this project calls, with plain defaults; setComboItems shows the items the browser is
// sent: [control data] <key> comboitems [<caption> <value>, ...].
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends kd.bos.form.control.Control {

    public ComboEdit() {
    }

    public void setMustInput(boolean mustInput) {
    }

    public Object getProperty() {
        return null;
    }

    public void setCaption(LocaleString caption) {
    }

    public void setComboItems(Object comboItems) { // sent to the browser: [control data] <key> comboitems [<caption> <value>, ...]
        if (getView() instanceof kd.bos.runner.RunnerView && comboItems instanceof java.util.List) {
            ((kd.bos.runner.RunnerView) getView()).showControlData(getKey(), "comboitems " + ((java.util.List<?>) comboItems).stream()
                    .map(i -> i instanceof ComboItem ? ((ComboItem) i).getCaption() + " " + ((ComboItem) i).getValue() : String.valueOf(i)).toList());
        }
    }

    public void setView(Object view) {
        super.setView(view);
    }

    public void setKey(Object controlKey) {
    }

    public void setModel(Object model) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setEntryKey(String entryKey) {
    }

    public void setEntryControlKey(String entryControlKey) {
    }

    public void setComboInputable(boolean comboInputable) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; setComboItems shows the items the browser is
// sent: [control data] <key> comboitems [<caption> <value>, ...].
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

    public void setComboItems(Object object) { // sent to the browser: [control data] <key> comboitems [<caption> <value>, ...]
        if (getView() instanceof kd.bos.runner.RunnerView && object instanceof java.util.List) {
            ((kd.bos.runner.RunnerView) getView()).showControlData(getKey(), "comboitems " + ((java.util.List<?>) object).stream()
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

    public void setEntryKey(String string) {
    }

    public void setEntryControlKey(String string) {
    }

    public void setComboInputable(boolean flag) {
    }
}

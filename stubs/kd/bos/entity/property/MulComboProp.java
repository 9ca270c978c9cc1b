// Stand-in, not the real class: only what this project calls; a multi-select combo field's items and default, as the
// form's metadata gives them (the runner's mulcombo: event).
package kd.bos.entity.property;

import java.util.List;
import kd.bos.entity.ValueMapItem;

public class MulComboProp {

    private Object defValue;
    private List<ValueMapItem> comboItems;

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.filter;

import java.util.List;

public class CommonBaseDataFilterColumn {

    public java.util.List<kd.bos.form.field.ComboItem> getComboItems() {
        return null;
    }

    public void setComboItems(List comboItems) {
    }

    public void setDefaultValue(String defaultValue) {
    }
}

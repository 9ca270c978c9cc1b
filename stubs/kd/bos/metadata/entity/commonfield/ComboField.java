// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field<Object> {

    public ComboField() {
    }

    public void setMustInput(boolean flag) {
    }

    public void setId(String string) {
    }

    public void setItems(List comboItems) {
    }

    public void setKey(String string) {
    }

    public void setShowDropDown(boolean flag) {
    }

    public void setDefValue(String defaultValue) {
    }

    public void setEnableNull(boolean flag) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field<Object> {

    public ComboField() {
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setId(String id) {
    }

    public void setItems(List comboItems) {
    }

    public void setKey(String key) {
    }

    public void setShowDropDown(boolean showDropDown) {
    }

    public void setDefValue(String defaultValue) {
    }

    public void setEnableNull(boolean enableNull) {
    }
}

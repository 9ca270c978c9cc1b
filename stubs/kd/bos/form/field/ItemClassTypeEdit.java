// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import java.util.List;

public class ItemClassTypeEdit extends kd.bos.form.control.Control {

    public void setComboItems(List com) {
    }

    public void setMustInput(boolean mustInput) {
    }
}

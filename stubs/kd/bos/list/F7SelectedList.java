// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import java.util.List;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends kd.bos.form.control.Control {

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
    }

    public void removeAllItems() {
    }

    public void addItems(List valueTextItems) {
    }

}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import java.util.List;
import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent {

    public String getListFieldKey() {
        return null;
    }

    public List<ValueMapItem> getComboItems() {
        return null;
    }
}

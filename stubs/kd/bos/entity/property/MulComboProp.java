// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

import java.util.List;
import kd.bos.entity.ValueMapItem;

public class MulComboProp {

    public Object getDefValue() {
        return null;
    }

    public List<ValueMapItem> getComboItems() {
        return null;
    }
}

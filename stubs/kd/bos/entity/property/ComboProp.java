// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

import java.util.List;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    public ComboProp() {
    }

    public List<ValueMapItem> getComboItems() {
        return null;
    }

    /**
     * The setters here store nothing, and getComboItems gives null.
     */
    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setName(String name) {
    }

    public void setAlias(String alias) {
    }

    public void setDisplayName(Object displayName) {
    }
}

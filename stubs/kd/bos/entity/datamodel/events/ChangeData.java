// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    public Object getOldValue() {
        return null;
    }

    public Object getNewValue() {
        return null;
    }

    public int getRowIndex() {
        return 0;
    }

    public DynamicObject getDataEntity() {
        return null;
    }
}

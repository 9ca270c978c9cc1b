// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {

    public DynamicObject getDataEntity() {
        return null;
    }

    public int getRowIndex() {
        return 0;
    }
}

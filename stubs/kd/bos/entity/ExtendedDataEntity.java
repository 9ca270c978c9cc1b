// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    public DynamicObject getDataEntity() {
        return null;
    }

    public void setBillNo(Object object) {
    }

    public Object getBillPkId() {
        return null;
    }

    public int getDataEntityIndex() {
        return 0;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntityType extends MainEntityType {

    public String getBillNo() {
        return null;
    }
}

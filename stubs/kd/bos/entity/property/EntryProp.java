// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {

    public kd.bos.entity.EntryType _collectionItemPropertyType;

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return null;
    }

    public IDataEntityType getItemType() {
        return null;
    }

    public String getName() {
        return null;
    }
}

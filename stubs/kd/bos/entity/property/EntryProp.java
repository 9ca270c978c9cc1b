// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryProp {

    public Object _collectionItemPropertyType;

    public <T> T getDynamicCollectionItemPropertyType() {
        return null;
    }

    public IDataEntityType getItemType() {
        return null;
    }

    public String getName() {
        return null;
    }
}

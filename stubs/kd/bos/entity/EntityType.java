// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class EntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {

    public void addProperty(BasedataProp basedataProp) {
    }

    public void addProperty(LongProp idProp) {
    }

    public void addProperty(TextProp textProp) {
    }

    public void registerSimpleProperty(TextProp textProp) {
    }

    public IDataEntityProperty findProperty(String string) {
        return null;
    }

}

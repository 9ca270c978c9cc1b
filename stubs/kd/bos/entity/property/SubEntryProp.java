// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

public class SubEntryProp {

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return null;
    }
}

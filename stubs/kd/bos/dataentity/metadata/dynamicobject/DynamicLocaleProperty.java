// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty {

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return null;
    }
}

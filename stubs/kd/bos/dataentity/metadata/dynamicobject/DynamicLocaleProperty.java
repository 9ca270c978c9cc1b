// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty {

    public Object getItemType() {
        return null;
    }
}

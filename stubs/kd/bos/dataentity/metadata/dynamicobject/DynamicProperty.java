// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    public Object getAlias() {
        return null;
    }

    public Object getValueFast(Object dataEntity) {
        return null;
    }

    public Object getDisplayName() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getPropertyType() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {

    public DynamicSimpleProperty() {
    }

    /**
     * All arguments are ignored in this stub; the host's property keeps its name, type and
     * default.
     */
    public DynamicSimpleProperty(String name, Class propertyType, long defaultValue) {
    }

    public DynamicSimpleProperty(String name, Class propertyType, String defaultValue) {
    }

    public DynamicSimpleProperty(String name, Class propertyType, int defaultValue) {
    }

    public DynamicSimpleProperty(String name, Class propertyType, Boolean defaultValue) {
    }

    public void setPrimaryKey(boolean primaryKey) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String string, Class classValue, long value) {
    }

    public DynamicSimpleProperty(String string, Class classValue, String string2) {
    }

    public DynamicSimpleProperty(String string, Class classValue, int value) {
    }

    public DynamicSimpleProperty(String string, Class classValue, Boolean booleanValue) {
    }

    public void setPrimaryKey(boolean flag) {
    }
}

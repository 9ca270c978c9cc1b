// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {

    public DataEntitySerializerOption() {
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
    }
}

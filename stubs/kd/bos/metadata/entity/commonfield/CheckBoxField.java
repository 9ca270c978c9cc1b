// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {

    public void setDefValue(Object value) {
    }

    public void setShowStyle(Object typeIndex) {
    }

    public void setMustInput(Object mustInput) {
    }
}

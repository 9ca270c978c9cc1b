// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {

    public TextField() {
    }

    public void setMaxLength(Object maxLenthInteger) {
    }
}

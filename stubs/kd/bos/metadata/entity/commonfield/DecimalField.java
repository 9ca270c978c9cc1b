// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    public DecimalField() {
    }

    public void setKey(String string) {
    }

    public void setMustInput(boolean flag) {
    }

    public void setScale(int value) {
    }

    public void setZeroShow(boolean flag) {
    }

    public void setDataScope(String string) {
    }
}

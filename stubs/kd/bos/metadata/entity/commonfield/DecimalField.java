// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    public DecimalField() {
    }

    public void setKey(String key) {
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setScale(int value) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setDataScope(String dataScope) {
    }
}

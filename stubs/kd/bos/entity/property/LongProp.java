// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

public class LongProp {

    public LongProp() {
    }

    public boolean isRefId() {
        return false;
    }

    public void setName(String name) {
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public Object getName() {
        return null;
    }
}

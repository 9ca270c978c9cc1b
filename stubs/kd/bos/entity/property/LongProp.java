// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

public class LongProp {

    public LongProp() {
    }

    public boolean isRefId() {
        return false;
    }

    public void setName(String string) {
    }

    public void setDbIgnore(boolean flag) {
    }

    public Object getName() {
        return null;
    }
}

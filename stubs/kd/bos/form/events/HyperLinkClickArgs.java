// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    public String getFieldName() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return null;
    }

    public void setCancel(Boolean booleanValue) {
    }
}

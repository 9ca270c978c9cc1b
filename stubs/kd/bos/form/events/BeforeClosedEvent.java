// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public class BeforeClosedEvent {

    public void setCancel(boolean flag) {
    }

    public Object getSource() {
        return null;
    }

    public void setCheckDataChange(boolean flag) {
    }

    public void setCancel(Boolean booleanValue) {
    }

    public void setCheckDataChange(Boolean booleanValue) {
    }
}

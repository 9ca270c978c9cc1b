// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public class BeforeClosedEvent {

    public void setCancel(boolean cancel) {
    }

    public Object getSource() {
        return null;
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }

    public void setCancel(Boolean cancel) {
    }

    public void setCheckDataChange(Boolean checkDataChange) {
    }
}

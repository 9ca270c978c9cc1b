// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class BeforeClickEvent {

    public BeforeClickEvent() {
    }

    public BeforeClickEvent(Object control) {
    }

    public Object getSource() {
        return null;
    }

    public void setCancel(boolean flag) {
    }
}

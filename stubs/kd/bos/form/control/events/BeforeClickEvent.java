// Stand-in, not the real class: the event with its source and keys, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.form.control.events;

public class BeforeClickEvent {
    private Object source;
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public BeforeClickEvent() {
    }

    public BeforeClickEvent(Object control) {
        this.source = control;
    }

    public Object getSource() {
        return source;
    }

    public void setCancel(boolean flag) {
        this.cancel = flag;
    }
}

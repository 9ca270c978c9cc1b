// Stand-in, not the real class: the event with its source and keys, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    private Object source;
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public BeforeClickEvent() {
        super(new Object());
    }

    public BeforeClickEvent(Object control) {
        super(control == null ? new Object() : control);
        this.source = control;
    }

    public Object getSource() {
        return source;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

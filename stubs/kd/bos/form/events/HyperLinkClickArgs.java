// Stand-in, not the real class: only what this project calls; a list's hyperlink click (its event) that a plug-in may cancel.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs() {
    }

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        this.event = event;
    }

    public String getFieldName() {
        return event == null ? null : event.getFieldName();
    }

    public void setCancel(boolean cancelled) {
        cancel = cancelled;
    }

    public boolean isCancel() {
        return cancel;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public void setCancel(Boolean cancelled) {
        cancel = Boolean.TRUE.equals(cancelled);
    }
}

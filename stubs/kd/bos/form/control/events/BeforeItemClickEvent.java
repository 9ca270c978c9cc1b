// Stand-in, not the real class: the event with its source and keys, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
    private Object source;
    private String itemKey;
    private boolean cancel;

    public BeforeItemClickEvent() {
    }

    public BeforeItemClickEvent(Object source, String itemKey) {
        this.source = source;
        this.itemKey = itemKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getItemKey() {
        return itemKey;
    }

    /** The item's operation key: the runner's toolbar items carry their key as their operation key, as in ItemClickEvent. */
    public String getOperationKey() {
        return itemKey;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getSource() {
        return source;
    }
}

// Stand-in, not the real class: the event with its source and keys, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.form.control.events;

public class ItemClickEvent {
    private Object source;
    private String itemKey;
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public ItemClickEvent() {
    }

    public ItemClickEvent(Object plugin, Object btnName, Object string) {
        this.source = plugin;
        this.itemKey = btnName == null ? null : btnName.toString();
        this.operationKey = string == null ? null : string.toString();
    }

    public String getItemKey() {
        return itemKey;
    }

    public Object getSource() {
        return source;
    }
}

// Stand-in, not the real class: only what this project calls; the runner raises it with the edited field's control, key, value and row.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {

    private final Object source;
    private final String key;
    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex) {
        this.source = source;
        this.key = key;
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getSource() {
        return source;
    }

    public Object getValue() {
        return value;
    }

    public void setCancel(boolean cancelled) {
        cancel = cancelled;
    }

    public boolean isCancel() {
        return cancel;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getKey() {
        return key;
    }
}

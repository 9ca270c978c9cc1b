// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class RowClickEvent {

    private Object source;
    private int row;

    public RowClickEvent() {
    }

    public RowClickEvent(Object control, int value) {
        this.source = control;
        this.row = value;
    }

    public int getRow() {
        return row;
    }

    public Object getSource() {
        return source;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class RowClickEvent {

    public RowClickEvent() {
    }

    public RowClickEvent(Object control, int value) {
    }

    public int getRow() {
        return 0;
    }

    public Object getSource() {
        return null;
    }
}

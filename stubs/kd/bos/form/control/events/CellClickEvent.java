// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class CellClickEvent {

    public CellClickEvent() {
    }

    public CellClickEvent(Object object, int value, String string) {
    }

    public String getFieldKey() {
        return null;
    }

    public int getRow() {
        return 0;
    }

    public Object getSource() {
        return null;
    }
}

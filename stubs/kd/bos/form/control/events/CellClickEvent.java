// Stand-in, not the real class: a cell click on an entry grid (source grid, row, field key).
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {

    private int row;

    private String fieldKey;

    public CellClickEvent() {
        super(new Object());
    }

    public CellClickEvent(Object object, int value, String string) {
        super(object == null ? new Object() : object);
        this.row = value;
        this.fieldKey = string;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }
}

// Stand-in, not the real class: a cell click on an entry grid (source grid, row, field key).
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {

    private int row;

    private String fieldKey;

    public CellClickEvent() {
        super(new Object());
    }

    public CellClickEvent(Object source, int value, String fieldKey) {
        super(source == null ? new Object() : source);
        this.row = value;
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }
}

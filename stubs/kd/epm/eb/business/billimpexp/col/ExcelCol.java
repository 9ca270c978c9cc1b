// Stand-in, not the real class: a column of the import engine's layout: key (the field, "field.number" for base data),
// its field (realKey), title, index in the workbook; setVal writes a cell's value into a record, getVal reads it back.
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;

public class ExcelCol {

    private String key;

    private Object title;

    private int colIndex;

    private boolean mustInput;

    public ExcelCol() {
    }

    public ExcelCol(String colNum, int index) {
        this.key = colNum;
        this.colIndex = index;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getVal(DynamicObject entryRow) {
        return entryRow.get(getRealKey());
    }

    public int getColIndex() {
        return colIndex;
    }

    /** The field of the record: the key up to its first dot. */
    public String getRealKey() {
        return key == null || key.indexOf('.') < 0 ? key : key.substring(0, key.indexOf('.'));
    }

    public void setTitle(Object colName) {
        this.title = colName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public Object getTitle() {
        return title;
    }

    public void setColIndex(Object colIndex) {
        this.colIndex = ((Number) colIndex).intValue();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isNoDB() {
        return false;
    }

    /** Sets the cell's value into the record; gives an error text, or null when it is taken. */
    public String setVal(Object val, DynamicObject newObj) {
        if (val != null) {
            newObj.set(getRealKey(), val instanceof Double && ((Double) val) == Math.rint((Double) val) && !Double.isInfinite((Double) val) ? String.valueOf(((Double) val).longValue()) : val);
        }
        return null;
    }
}

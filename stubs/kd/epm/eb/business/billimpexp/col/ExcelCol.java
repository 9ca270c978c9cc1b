// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;

public class ExcelCol {

    public ExcelCol() {
    }

    public ExcelCol(String colNum, int index) {
    }

    public void setMustInput(boolean flag) {
    }

    public Object getVal(DynamicObject entryRow) {
        return null;
    }

    public int getColIndex() {
        return 0;
    }

    public String getRealKey() {
        return null;
    }

    public void setTitle(Object colName) {
    }

    public boolean isMustInput() {
        return false;
    }

    public Object getTitle() {
        return null;
    }

    public void setColIndex(Object colIndex) {
    }

    public String getKey() {
        return null;
    }

    public boolean isNoDB() {
        return false;
    }

    public String setVal(Object val, DynamicObject newObj) {
        return null;
    }
}

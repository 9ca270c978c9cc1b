// Stand-in, not the real class: only what this project calls, with plain defaults. A cell keeps its row, column, value and user objects (Serializable: a page caches its book).
package kd.epm.eb.spread.template.spreadmanager.sheet;

import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

/**
 * In this stub the span info, the float flag, setChangeVal, setUserObject(Object) and the
 * two-argument getUserObject do nothing or give null or false. Keyed user objects are kept in
 * insertion order, and an unset row reads as 0.
 */
public class ECell implements java.io.Serializable {

    private Integer row;
    private Integer col;
    private Object value;
    private final java.util.Map<String, Object> userObjects = new java.util.LinkedHashMap<>();

    public ECell() {
    }

    public ECell(Object row, Object col) {
        setRowAndCol(row, col);
    }

    public ECell(Object ebSelRowInt, Object ebSelColInt, Object cellValue) {
        setRowAndCol(ebSelRowInt, ebSelColInt);
        value = cellValue;
    }

    public Integer getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    public int getRow() {
        return row == null ? 0 : row;
    }

    public void setChangeVal(boolean changeVal) {
    }

    public boolean isFloatCell() {
        return false;
    }

    public boolean hasUserObjectExcludeLock() {
        return false;
    }

    public boolean hasUserObject() {
        return !userObjects.isEmpty();
    }

    public UserObject getUserObject() {
        return null;
    }

    public Object getUserObject(String key, int defaultValue) {
        return null;
    }

    public boolean containsUserObjectKey(String key) {
        return userObjects.containsKey(key);
    }

    public void setValue(Object cellValue) {
        value = cellValue;
    }

    public void setUserObject(Object userObject) {
    }

    public String valueToString() {
        return value == null ? null : value.toString();
    }

    public void setRowAndCol(Object row, Object col) {
        setRow(row);
        setCol(col);
    }

    public void removeUserObject(String key) {
        userObjects.remove(key);
    }

    public void setCol(Object colIndex) {
        col = colIndex == null ? null : ((Number) colIndex).intValue();
    }

    public void setRow(Object rowIndex) {
        row = rowIndex == null ? null : ((Number) rowIndex).intValue();
    }

    public void setFloatCell(Object floatCell) {
    }

    public void setUserObject(Object key, Object floatInfo) {
        userObjects.put(String.valueOf(key), floatInfo);
    }

    public void clearAllUserObject() {
        userObjects.clear();
    }

    public void setSpanInfo(ESpanInfo spanInfo) {
    }

    public SpanInfo getSpanInfo() {
        return null;
    }
}

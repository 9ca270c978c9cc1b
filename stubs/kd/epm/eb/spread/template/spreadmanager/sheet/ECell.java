// Stand-in, not the real class: only what this project calls, with plain defaults. A cell keeps its row, column, value and user objects (Serializable: a page caches its book).
package kd.epm.eb.spread.template.spreadmanager.sheet;

import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

public class ECell implements java.io.Serializable {

    private Integer row;
    private Integer col;
    private Object value;
    private final java.util.Map<String, Object> userObjects = new java.util.LinkedHashMap<>();

    public ECell() {
    }

    public ECell(Object integer, Object integer2) {
        setRowAndCol(integer, integer2);
    }

    public ECell(Object ebSelRowInt, Object ebSelColInt, Object object) {
        setRowAndCol(ebSelRowInt, ebSelColInt);
        value = object;
    }

    public Integer getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public Object getUserObject(String string) {
        return userObjects.get(string);
    }

    public int getRow() {
        return row == null ? 0 : row;
    }

    public void setChangeVal(boolean flag) {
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

    public Object getUserObject(String string, int value) {
        return null;
    }

    public boolean containsUserObjectKey(String string) {
        return userObjects.containsKey(string);
    }

    public void setValue(Object cellValue) {
        value = cellValue;
    }

    public void setUserObject(Object userObject) {
    }

    public String valueToString() {
        return value == null ? null : value.toString();
    }

    public void setRowAndCol(Object object, Object object2) {
        setRow(object);
        setCol(object2);
    }

    public void removeUserObject(String string) {
        userObjects.remove(string);
    }

    public void setCol(Object object) {
        col = object == null ? null : ((Number) object).intValue();
    }

    public void setRow(Object object) {
        row = object == null ? null : ((Number) object).intValue();
    }

    public void setFloatCell(Object flag) {
    }

    public void setUserObject(Object string, Object floatInfo) {
        userObjects.put(String.valueOf(string), floatInfo);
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

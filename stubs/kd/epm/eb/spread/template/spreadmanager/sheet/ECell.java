// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.sheet;

import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

public class ECell {

    public ECell() {
    }

    public ECell(Object integer, Object integer2) {
    }

    public ECell(Object ebSelRowInt, Object ebSelColInt, Object object) {
    }

    public Integer getCol() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getUserObject(String string) {
        return null;
    }

    public int getRow() {
        return 0;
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
        return false;
    }

    public UserObject getUserObject() {
        return null;
    }

    public Object getUserObject(String string, int value) {
        return null;
    }

    public boolean containsUserObjectKey(String string) {
        return false;
    }

    public void setValue(Object cellValue) {
    }

    public void setUserObject(Object userObject) {
    }

    public String valueToString() {
        return null;
    }

    public void setRowAndCol(Object object, Object object2) {
    }

    public void removeUserObject(String string) {
    }

    public void setCol(Object object) {
    }

    public void setRow(Object object) {
    }

    public void setFloatCell(Object flag) {
    }

    public void setUserObject(Object string, Object floatInfo) {
    }

    public void clearAllUserObject() {
    }

    public void setSpanInfo(ESpanInfo spanInfo) {
    }

    public SpanInfo getSpanInfo() {
        return null;
    }
}

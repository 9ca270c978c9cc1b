// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class BillFieldStatus {

    public BillFieldStatus() {
    }

    public void addShowKeys(Object strings) {
    }

    public void addHideKeys(Object strings) {
    }

    public void addColumnDisableKeys(String[] strings) {
    }

    public Object getHideKeys() {
        return null;
    }

    public void addDisableKeys(Object strings) {
    }

    public void addLockRow(Object entryKey, int index) {
    }

    public Object getShowKeys() {
        return null;
    }

    public Object getDisableKeys() {
        return null;
    }

    public Object getEnableKeys() {
        return null;
    }

    public Object getColumnDisableKeys() {
        return null;
    }

    public Object getDisableRowIndex() {
        return null;
    }

    public void addEnableKeys(String string, String string2, String string3, String string4) {
    }

    public void addEnableKeys(Object entry_entryentity) {
    }

    public Object addHideKeys(String... keys) {
        return null;
    }

    public Object addShowKeys(String... strings) {
        return null;
    }

    public Object addDisableKeys(String... strings) {
        return null;
    }
}

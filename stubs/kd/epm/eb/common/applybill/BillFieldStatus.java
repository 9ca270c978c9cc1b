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

    public java.util.Set<String> getHideKeys() {
        return null;
    }

    public void addDisableKeys(Object strings) {
    }

    public void addLockRow(Object entryKey, int index) {
    }

    public java.util.Set<String> getShowKeys() {
        return null;
    }

    public java.util.Set<String> getDisableKeys() {
        return null;
    }

    public java.util.Set<String> getEnableKeys() {
        return null;
    }

    public java.util.Set<String> getColumnDisableKeys() {
        return null;
    }

    public java.util.Map<String, java.util.Set<Integer>> getDisableRowIndex() {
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

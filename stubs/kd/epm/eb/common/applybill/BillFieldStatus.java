// Stand-in, not the real class: only what this project calls; the keys a bill page shows, hides, enables and disables
// (a key, an array or a collection of keys), the disabled columns and the locked rows of each entry, as added.
package kd.epm.eb.common.applybill;

public class BillFieldStatus {

    private final java.util.Set<String> showKeys = new java.util.LinkedHashSet<>();
    private final java.util.Set<String> hideKeys = new java.util.LinkedHashSet<>();
    private final java.util.Set<String> enableKeys = new java.util.LinkedHashSet<>();
    private final java.util.Set<String> disableKeys = new java.util.LinkedHashSet<>();
    private final java.util.Set<String> columnDisableKeys = new java.util.LinkedHashSet<>();
    private final java.util.Map<String, java.util.Set<Integer>> disableRowIndex = new java.util.LinkedHashMap<>();

    public BillFieldStatus() {
    }

    /** Adds a key, or each key of an array or collection. */
    private static void add(java.util.Set<String> set, Object keys) {
        if (keys instanceof Object[]) {
            for (Object k : (Object[]) keys) {
                set.add(String.valueOf(k));
            }
        } else if (keys instanceof java.util.Collection) {
            ((java.util.Collection<?>) keys).forEach(k -> set.add(String.valueOf(k)));
        } else if (keys != null) {
            set.add(String.valueOf(keys));
        }
    }

    public void addShowKeys(Object strings) {
        add(showKeys, strings);
    }

    public void addHideKeys(Object strings) {
        add(hideKeys, strings);
    }

    public void addColumnDisableKeys(String[] strings) {
        add(columnDisableKeys, strings);
    }

    public java.util.Set<String> getHideKeys() {
        return hideKeys;
    }

    public void addDisableKeys(Object strings) {
        add(disableKeys, strings);
    }

    public void addLockRow(Object entryKey, int index) {
        disableRowIndex.computeIfAbsent(String.valueOf(entryKey), k -> new java.util.LinkedHashSet<>()).add(index);
    }

    public java.util.Set<String> getShowKeys() {
        return showKeys;
    }

    public java.util.Set<String> getDisableKeys() {
        return disableKeys;
    }

    public java.util.Set<String> getEnableKeys() {
        return enableKeys;
    }

    public java.util.Set<String> getColumnDisableKeys() {
        return columnDisableKeys;
    }

    public java.util.Map<String, java.util.Set<Integer>> getDisableRowIndex() {
        return disableRowIndex;
    }

    public void addEnableKeys(String string, String string2, String string3, String string4) {
        add(enableKeys, new Object[] {string, string2, string3, string4});
    }

    public void addEnableKeys(Object entry_entryentity) {
        add(enableKeys, entry_entryentity);
    }

    public Object addHideKeys(String... keys) {
        add(hideKeys, keys);
        return this;
    }

    public Object addShowKeys(String... strings) {
        add(showKeys, strings);
        return this;
    }

    public Object addDisableKeys(String... strings) {
        add(disableKeys, strings);
        return this;
    }
}

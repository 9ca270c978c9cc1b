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
    private static void add(java.util.Set<String> target, Object keys) {
        if (keys instanceof Object[]) {
            for (Object k : (Object[]) keys) {
                target.add(String.valueOf(k));
            }
        } else if (keys instanceof java.util.Collection) {
            ((java.util.Collection<?>) keys).forEach(k -> target.add(String.valueOf(k)));
        } else if (keys != null) {
            target.add(String.valueOf(keys));
        }
    }

    public void addShowKeys(Object keys) {
        add(showKeys, keys);
    }

    public void addHideKeys(Object keys) {
        add(hideKeys, keys);
    }

    public void addColumnDisableKeys(String[] keys) {
        add(columnDisableKeys, keys);
    }

    public java.util.Set<String> getHideKeys() {
        return hideKeys;
    }

    public void addDisableKeys(Object keys) {
        add(disableKeys, keys);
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

    public void addEnableKeys(String firstKey, String secondKey, String thirdKey, String fourthKey) {
        add(enableKeys, new Object[] {firstKey, secondKey, thirdKey, fourthKey});
    }

    public void addEnableKeys(Object entry_entryentity) {
        add(enableKeys, entry_entryentity);
    }

    public Object addHideKeys(String... keys) {
        add(hideKeys, keys);
        return this;
    }

    public Object addShowKeys(String... keys) {
        add(showKeys, keys);
        return this;
    }

    public Object addDisableKeys(String... keys) {
        add(disableKeys, keys);
        return this;
    }
}

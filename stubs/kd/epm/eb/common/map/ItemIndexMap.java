// Stand-in, not the real class: keys numbered in the order they are first put (index = position).
package kd.epm.eb.common.map;

public class ItemIndexMap<T> implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final java.util.List<T> keys = new java.util.ArrayList<>();
    private final java.util.Map<T, Integer> indexes = new java.util.HashMap<>();

    public ItemIndexMap() {
    }

    public T getKeyByIndex(Integer index) {
        return index == null || index < 0 || index >= keys.size() ? null : keys.get(index);
    }

    public Integer getIndexByKey(T key) {
        return indexes.get(key);
    }

    public Integer getOrPutIndexByKey(T key) {
        return indexes.computeIfAbsent(key, k -> {
            keys.add(k);
            return keys.size() - 1;
        });
    }
}

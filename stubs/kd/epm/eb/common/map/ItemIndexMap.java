// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.map;

public class ItemIndexMap<T> {

    public ItemIndexMap() {
    }

    public Object getKeyByIndex(Integer executorIndex) {
        return null;
    }

    public Object getIndexByKey(Long executorId) {
        return null;
    }

    public Object getOrPutIndexByKey(Long executor) {
        return null;
    }
}

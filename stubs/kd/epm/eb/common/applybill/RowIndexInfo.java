// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class RowIndexInfo {

    public RowIndexInfo() {
    }

    public RowIndexInfo(int insertIndex, int insertIndexOnCache, int[] childCacheRowIndexs) {
    }

    public int getBeginIndexOnPage() {
        return 0;
    }

    public int getBeginIndexOnCache() {
        return 0;
    }

    public int[] getAllInsertIndexOnCache() {
        return null;
    }
}

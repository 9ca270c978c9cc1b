// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class RowInfo {

    public RowInfo() {
    }

    public RowInfo(int insertIndex, int insertIndexOnCache, Long firstRowId) {
    }

    public int getIndexOnPage() {
        return 0;
    }

    public Long getRowId() {
        return null;
    }

    public int getIndexOnCache() {
        return 0;
    }
}

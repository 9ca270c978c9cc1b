package kd.epm.eb.formplugin.report.designer;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.TabPageAp;

/**
 * The query designer's row and column partitions: each partition is a tab page of the row (or
 * column) tab, and the dimension F7 fields of a partition are cached per tab key.
 */
public interface IReportQueryDesigner {

    /** At least one row and one column partition must remain. */
    int PART_MIN_SIZE = 1;

    /** The most partitions a row or column area can have. */
    int PART_MAX_SIZE = 5;

    void cachePartTabKeys(boolean isRow, List<String> tabKeys);

    void cacheCurPartF7Keys(String curPartTabKey, List<String> curPartF7Keys);

    List<String> getCurPartF7Keys(String curPartTabKey);

    void updateRowColPartAfterMoveOut(String ctrlKey);

    void updateRowColPartAfterMoveIn(String ctrlKey);

    void delRowColPart(boolean isRowPart, String toDelPartKey);

    void addRowColPart(boolean isRow);

    void updateRowColPartAfterAddPart(boolean isRowPart, String newPartKey, String lastPartKey);

    void switchRowColPart(String selectedPartKey);

    String getCurPartF7Key(String ctrlKey, String tabKey);

    String getCurRowColTabKey(boolean isRowPartTab);

    void clearCurPartCache(String curPartTabKey);

    List<String> getRowColPartTabKeys(boolean isRow);

    /**
     * Implementations may override these to widen or narrow the limits, but the constants stay at
     * 1 and 5.
     */
    default int getPartMinSize() {
        return PART_MIN_SIZE;
    }

    default int getPartMaxSize() {
        return PART_MAX_SIZE;
    }

    /** After a dimension moved between rows and columns: its key leaves the partitions of its old area and joins those of the new one. */
    default void updateRowColPartAfterSwitch(String f7Key, String source) {
        // Source is the key in the old area and f7Key the key in the new one. The old partitions
        // are updated before the new ones.
        updateRowColPartAfterMoveOut(source);
        updateRowColPartAfterMoveIn(f7Key);
    }

    /** The tab page of partition {@code index} (1-based) of {@code count}. */
    default TabPageAp createNewTabPageAp(String tabKey, boolean isRowPart, int index, int count) {
        // isRowPart and count are not used. The tab title is just the index, so partition 2 of 3
        // is titled "2", and key and id are both tabKey.
        TabPageAp page = new TabPageAp();
        page.setKey(tabKey);
        page.setId(tabKey);
        page.setName(new LocaleString(String.valueOf(index)));
        return page;
    }
}

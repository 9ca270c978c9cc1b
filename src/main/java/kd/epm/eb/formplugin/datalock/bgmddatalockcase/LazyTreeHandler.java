package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.Map;

/**
 * Row handler of the data-lock entity tree: knows which grid column shows which period.
 */
public class LazyTreeHandler {

    /**
     * Period number to grid column key. The map passed in is kept as given, not copied.
     */
    private final Map<String, String> periodNumberToColumnMap;

    public LazyTreeHandler(Map<String, String> periodNumberToColumnMap) {
        this.periodNumberToColumnMap = periodNumberToColumnMap;
    }

    public Map<String, String> getPeriodNumberToColumnMap() {
        return periodNumberToColumnMap;
    }
}

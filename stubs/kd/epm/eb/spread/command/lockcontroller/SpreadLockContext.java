// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.lockcontroller;

import java.util.Map;

public class SpreadLockContext {

    public SpreadLockContext() {
    }

    public SpreadLockContext(Object spreadManager, Object templateModel) {
    }

    public Object getEbSpreadManager() {
        return null;
    }

    public boolean isStopcommand() {
        return false;
    }

    public void lockAllData(Object object, String color) {
    }

    public Map<Integer, java.util.Set<Integer>> getLockCells() {
        return null;
    }

    public void setImportData(boolean importData) {
    }
}

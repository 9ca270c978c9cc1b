// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.split;

import java.sql.Timestamp;
import java.util.Map;

public class SplitLogObj {

    public SplitLogObj() {
    }

    public SplitLogObj(String logType, String currentBillNum, Object number, Object modifSplitData, Long rowId, Long userId, Timestamp now, Long modelId) {
    }

    public SplitLogObj(String billNumber, Object number, Map changedVal, Long rowId, Long userId, Timestamp now, Long modelId) {
    }

    public Object[] getSaveObj() {
        return null;
    }
}

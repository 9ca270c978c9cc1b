// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps the records to save.
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Set;

public class BatchPermSaveArgs {

    public BatchPermSaveArgs() {
    }

    private List toSaveMainRecord;

    public BatchPermSaveArgs(Set tagetUserRefMainRecord, List toSaveMainRecord, Set selectedTargetUsers, Set selectedDimShortStr, Set selectedBCRIds, Object modelId, Object opType) {
        this.toSaveMainRecord = toSaveMainRecord;
    }

    /** The records to save, each of its user. */
    public List getToSaveMainRecord() {
        return toSaveMainRecord;
    }

    public void setLogInfo(String logInfo) {
    }
}

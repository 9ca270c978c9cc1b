// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Set;

public class BatchPermSaveArgs {

    public BatchPermSaveArgs() {
    }

    public BatchPermSaveArgs(Set tagetUserRefMainRecord, List toSaveMainRecord, Set selectedTargetUsers, Set selectedDimShortStr, Set selectedBCRIds, Object modelId, Object object) {
    }

    public void setLogInfo(String logInfo) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchemeRecordDeleteEntityHelper {

    public static Map<Long, Set<Long>> queryDeleteEntityByRecordId(List recordIdList) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.warning;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ControlWarningDataSourceHelper {

    public ControlWarningDataSourceHelper() {
    }

    public DynamicObjectCollection getData(Object earlyWarnLogId, Object scheduleName, List qFilterList, Set formulaIds) {
        return null;
    }

    public List<Map<String, Object>> getCommonFilterColumns() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.warning;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControlWarningHelper {

    public static List<Map<String, Object>> queryWarnDatas(Set warningId, boolean flag, boolean flag2) {
        return null;
    }
}

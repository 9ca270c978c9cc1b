// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.List;
import java.util.Map;

public class BudgetAdjustCheckUtils {

    public static List<Map<String, String>> depCopy(List returnF7items) {
        return null;
    }
}

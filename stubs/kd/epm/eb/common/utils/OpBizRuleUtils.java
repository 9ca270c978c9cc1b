// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Set;

public class OpBizRuleUtils {

    public static void updateOpBizRule() {
    }

    public static void updateOpBizRule(Set entityNumbers) {
    }
}

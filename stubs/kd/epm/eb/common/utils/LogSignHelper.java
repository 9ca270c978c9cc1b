// Stand-in, not the real class: only what this project calls, with plain defaults; no log sign is set for a group.
package kd.epm.eb.common.utils;

import java.util.Set;

public class LogSignHelper {

    public static Set<String> getLogSignByGropNum(String groupNumber) {
        return new java.util.HashSet<>();
    }
}

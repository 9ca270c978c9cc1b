// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.member;

import java.util.Set;

public class EntityServiceHelper {

    public static Set<Long> getOffsetEntityId(Object iModelCacheHelper, Long busModelId) {
        return null;
    }
}

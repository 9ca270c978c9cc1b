// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.helper;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

public class MemberHelper {

    public static List<Member> getEntityMemberByView(IModelCacheHelper modelCache, Long longValue, Object entityId, Object entityRange) {
        return null;
    }

    public static Set<Long> getEntityIdSetByView(Object modelCache, Object viewId, Object orgId, Object value) {
        return null;
    }
}

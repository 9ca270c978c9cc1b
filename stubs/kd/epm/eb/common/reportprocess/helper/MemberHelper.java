// Stand-in, not the real class: only what this project calls, with plain defaults; getEntityIdSetByView (getEntityMemberByView: the members) gives the ids of
// the Entity member of the organisation id and of all members below it from the model cache (views are not kept): without
// the member itself for the ALL_EXCLUDE range, the member alone for ONLY.
package kd.epm.eb.common.reportprocess.helper;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

public class MemberHelper {

    public static List<Member> getEntityMemberByView(IModelCacheHelper modelCache, Long viewId, Object entityId, Object entityRange) {
        List<Member> members = new java.util.ArrayList<>();
        for (Long id : getEntityIdSetByView(modelCache, viewId, entityId, entityRange)) {
            members.add(modelCache.getMember("Entity", viewId, id));
        }
        return members;
    }

    public static Set<Long> getEntityIdSetByView(Object modelCache, Object viewId, Object orgId, Object value) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        Member member = ((IModelCacheHelper) modelCache).getMember("Entity", viewId, orgId);
        if (member != null) {
            boolean only = String.valueOf(kd.epm.eb.common.enums.RangeEnum.ONLY.getIndex()).equals(String.valueOf(value));
            (only ? List.of(member) : member.getAllMembers()).forEach(m -> ids.add(m.getId()));
            if (String.valueOf(kd.epm.eb.common.enums.RangeEnum.ALL_EXCLUDE.getIndex()).equals(String.valueOf(value))) {
                ids.remove(member.getId());
            }
        }
        return ids;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getUserTemplatePermDetails
// gives a result that restricts no template, getTemplateEntityPermMap such a result per scheme; getUsrGrpUserList each user's
// groups (the store's bos_usergroupstaff records: user, usergroup).
package kd.epm.eb.business.templateperm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;

public class TemplatePermServiceHelper {

    public static Long getSchemeViewId(Long schemeId) {
        return null;
    }

    public static Set<Long> getUserHasPermTemplateIds(Long idFormDynamicObject, Object object, Object templateSet, Object orgSet, Long idFormDynamicObject2) {
        return null;
    }

    public static Map<Long, List<Long>> getUsrGrpUserList(Set userIds) {
        Map<Long, List<Long>> groups = new java.util.HashMap<>();
        for (Object userId : userIds) {
            List<Long> ids = new java.util.ArrayList<>();
            kd.bos.runner.Store.find("bos_usergroupstaff", new kd.bos.orm.query.QFilter("user", "=", userId), null, 0)
                    .forEach(staff -> ids.add(staff.getLong("usergroup")));
            groups.put(Long.valueOf(String.valueOf(userId)), ids);
        }
        return groups;
    }

    public static Map<Long, TemplateUserQueryResult> getTemplateEntityPermMap(Long modelId, Object object, Set set) {
        Map<Long, TemplateUserQueryResult> map = new java.util.HashMap<>();
        for (Object schemeId : set) {
            map.put((Long) schemeId, new TemplateUserQueryResult()); // no template restricted to entities
        }
        return map;
    }

    public static void deletePropertyAllocateRecord(List ids) {
    }

    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, Object object, Object templateIdSet, Object object2, Object schemeViewId) {
        return new TemplateUserQueryResult(); // no template restricted to entities
    }

    public static void deleteRefTemplatePermRecord(String string, Set collect) {
    }

    public static void deleteRefTemplatePermRecord(String string, List dynamictemplateids) {
    }
}

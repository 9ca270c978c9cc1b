// Stand-in, not the real class: only what this project calls, with plain defaults; the template rights are those the template
// rights page stores (eb_templateuser_entity) for the current user or the user's groups: getUserTemplatePermDetails gives all
// rights to a manager of the model (epm_modelperm), else the templates held with their organisations (0: all; a stored range
// gives its members, an excluding row takes them out), getTemplateEntityPermMap that per scheme, getUserHasPermTemplateIds the
// templates held for all or any of the given organisations; getUsrGrpUserList each user's groups (the store's
// bos_usergroupstaff records: user, usergroup); getSchemeViewId a scheme's organisation view (eb_rptscheme orgview);
// deleteRefTemplatePermRecord deletes the rights records whose field (applytemplate or templateid) is one of the ids.
package kd.epm.eb.business.templateperm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;

public class TemplatePermServiceHelper {

    public static Long getSchemeViewId(Long schemeId) {
        kd.bos.dataentity.entity.DynamicObject scheme = kd.bos.runner.Store.byId("eb_rptscheme", schemeId);
        return scheme == null || scheme.get("orgview") == null ? null : scheme.getLong("orgview");
    }

    public static Set<Long> getUserHasPermTemplateIds(Long modelId, Object templateType, Object templateSet, Object orgSet, Long viewId) {
        Set<Long> held = new java.util.LinkedHashSet<>();
        heldTemplates(modelId, templateType, viewId).forEach((template, orgs) -> {
            if (orgSet == null || orgs.contains(0L) || orgs.stream().anyMatch(((Set<?>) orgSet)::contains)) {
                held.add(template);
            }
        });
        return held;
    }

    /** The templates of the type that the current user, or a group of the user, holds in the model, each with its organisations. */
    private static Map<Long, Set<Long>> heldTemplates(Long modelId, Object type, Object viewId) {
        Long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        List<Long> groups = getUsrGrpUserList(Set.of(userId)).get(userId);
        kd.epm.eb.common.cache.IModelCacheHelper cache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        Map<Long, Set<Long>> held = new java.util.LinkedHashMap<>();
        Map<Long, Set<Long>> excluded = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject right : kd.bos.servicehelper.QueryServiceHelper.query("eb_templateuser_entity",
                "templateid,applytemplate,usertype,userid,entityid,entity_range,entity_exclude", new kd.bos.orm.query.QFilter("modelid", "=", modelId)
                        .and("templatetype", "=", ((kd.epm.eb.common.templateperm.TemplateTypeEnum) type).getCode()).toArray())) {
            if (kd.epm.eb.common.templateperm.UserTypeEnum.USER.getCode().equals(right.getString("usertype")) ? userId.equals(right.getLong("userid")) : groups.contains(right.getLong("userid"))) {
                Set<Long> orgs = new java.util.HashSet<>();
                kd.epm.eb.common.cache.impl.Member org = cache.getMember("Entity", null, right.getLong("entityid"));
                if (right.getLong("entityid") == 0L) {
                    orgs.add(0L); // all organisations
                } else if (org != null) {
                    cache.getMemberSort("Entity", viewId, org.getNumber(), right.getInt("entity_range")).forEach(m -> orgs.add(m.getId()));
                }
                (right.getBoolean("entity_exclude") ? excluded : held).computeIfAbsent(right.getLong(type == kd.epm.eb.common.templateperm.TemplateTypeEnum.APPLY
                        ? "applytemplate" : "templateid"), k -> new java.util.HashSet<>()).addAll(orgs);
            }
        }
        excluded.forEach((template, orgs) -> held.getOrDefault(template, new java.util.HashSet<>()).removeAll(orgs));
        return held;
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

    public static Map<Long, TemplateUserQueryResult> getTemplateEntityPermMap(Long modelId, Object templateType, Set schemeIds) {
        Map<Long, TemplateUserQueryResult> map = new java.util.HashMap<>();
        for (Object schemeId : schemeIds) {
            map.put((Long) schemeId, getUserTemplatePermDetails(modelId, templateType, null, null, getSchemeViewId((Long) schemeId)));
        }
        return map;
    }

    public static void deletePropertyAllocateRecord(List ids) {
    }

    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, Object templateType, Object templateIdSet, Object entityIds, Object schemeViewId) {
        boolean manager = kd.epm.eb.common.utils.ModelServiceHelper.isModelManager(modelId);
        return new TemplateUserQueryResult(manager, manager ? null : heldTemplates(modelId, templateType, schemeViewId));
    }

    public static void deleteRefTemplatePermRecord(String field, Set collect) {
        kd.bos.runner.Store.delete("eb_templateuser_entity", new kd.bos.orm.query.QFilter(field, "in", collect).toArray());
    }

    public static void deleteRefTemplatePermRecord(String field, List dynamictemplateids) {
        deleteRefTemplatePermRecord(field, new java.util.HashSet<>(dynamictemplateids));
    }
}

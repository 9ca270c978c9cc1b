// Stand-in, not the real class: only what this project calls, with plain defaults; the model sets are empty (no models), but
// getEffectiveByPermModel: the models of the user's eb_userfuncperm records (user, form, item, model) of the form.
package kd.epm.eb.common.permission;

import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;

public class FunPermissionHelper {

    public static void addRootPermByUser(Long modelId, Long id) {
    }

    public static void delPermByUser(Object modelId, List userIds) {
    }

    public static Set<Long> getAllHasPermModel(QFilter[] qFilters) {
        return null;
    }

    public static boolean checkPageModelFunPerm(Object userId, Long modelId, String appId, String formId, String permItemId, Object view, boolean flag) {
        return false;
    }

    public static Set<Long> getEffectiveByPermModel(Object entityId, Object application) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("eb_userfuncperm", null, null, 0).stream().filter(p -> String.valueOf(entityId).equals(p.getString("form")) && p.get("model") != null
                && p.getLong("user") == kd.bos.context.RequestContext.get().getCurrUserId()).forEach(p -> ids.add(p.getLong("model")));
        return ids;
    }

    public static Set<Long> getRoleModel(Object userId, String modelEntityNumber, Object application, Object entityId, String permItemId) {
        return new java.util.HashSet<>();
    }

    public static Set<Long> getRoleModel(Object userId, String modelEntityNumber, Object application) {
        return new java.util.HashSet<>();
    }

    public static int checkItemPermission(Object userId, Long modelId, String bizAppId, String entiryNumber, String permItemId) {
        return 0;
    }
}

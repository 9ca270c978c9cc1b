// Stand-in, not the real class: only what this project calls, with plain defaults; hasViewPermission reads the store's
// eb_permitem / eb_userfuncperm records as EBPermission does.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(Object userId) {
        return null;
    }

    public static HasPermOrgResult getAllPermOrgs(Object userId, String appId, String entityNumber, String permItemId) {
        return null;
    }

    /** As the EB pages' view check: false only where an eb_permitem makes the form's "view" an item the user holds no eb_userfuncperm of. */
    public static Boolean hasViewPermission(Long userId, String appId, String formid) {
        java.util.function.Predicate<kd.bos.dataentity.entity.DynamicObject> view = p -> String.valueOf(formid).equals(p.getString("form")) && "view".equals(p.getString("item"));
        return kd.bos.runner.Store.find("eb_permitem", null, null, 0).stream().noneMatch(view)
                || kd.bos.runner.Store.find("eb_userfuncperm", null, null, 0).stream().anyMatch(p -> view.test(p) && java.util.Objects.equals(p.getLong("user"), userId));
    }
}

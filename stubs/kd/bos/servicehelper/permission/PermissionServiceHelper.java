// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(Object userId) {
        return null;
    }

    public static HasPermOrgResult getAllPermOrgs(Object userId, String string, String string2, String string3) {
        return null;
    }

    public static Boolean hasViewPermission(Long userId, String appId, String formid) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults (getUserInfoByID: the store users' values;
// getUserAvatarPath: no avatars, an empty map;
// getUserMainOrgId: the mainorg of each store user that has one, or of the one user).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {

    public static List<Map<String, Object>> getUserInfoByID(List auditors) { // each store user of the ids: its values (id, number, name, ...)
        List<Map<String, Object>> users = new ArrayList<>();
        kd.bos.runner.Store.find("bos_user", new kd.bos.orm.query.QFilter("id", "in", auditors), null, 0).forEach(u -> {
            Map<String, Object> info = new java.util.HashMap<>(u.getValues());
            info.put("id", u.getPkValue());
            users.add(info);
        });
        return users;
    }

    public static List<Map<String, Object>> getUserInfoByID(ArrayList userIds) {
        return getUserInfoByID((List) userIds);
    }

    public static String getUserMainJob(long submitUser) {
        return null;
    }

    public static String getUserMainJob(Long userId) {
        return null;
    }

    public static Map<Long, String> getUserMainJob(List userIds) {
        return null;
    }

    public static Map<Long, String> getUserAvatarPath(Object userIds, boolean flag) {
        return new java.util.HashMap<>();
    }

    public static List<Map<String, Object>> get(List userIds) {
        return null;
    }

    public static DynamicObject getCurrentUser(String fields) {
        return null;
    }

    /**
     * Null here, unlike the platform, which gives the signed-in user's id.
     */
    public static Object getCurrentUserId() {
        return null;
    }

    public static long getUserMainOrgId(Long userId) {
        DynamicObject user = userId == null ? null : kd.bos.runner.Store.byId("bos_user", userId); // its mainorg, or 0
        return user == null || user.get("mainorg") == null ? 0L : user.getLong("mainorg");
    }

    public static List<Map<Long, Long>> getUserMainOrgId(Object allIdsp) {
        List<Map<Long, Long>> orgs = new ArrayList<>(); // each store user's main organisation (its mainorg), where it has one
        for (Object id : (java.util.Collection<?>) allIdsp) {
            DynamicObject user = id == null ? null : kd.bos.runner.Store.byId("bos_user", id);
            if (user != null && user.get("mainorg") != null) {
                orgs.add(java.util.Collections.singletonMap((Long) id, user.getLong("mainorg")));
            }
        }
        return orgs;
    }
}

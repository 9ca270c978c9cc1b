// Stand-in, not the real class: the current user comes from the request context, getUserInfo(id) from the bos_user records; the rest are plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.permission.pojo.UserInfo;

public class UserUtils {

    public static Long getUserId() {
        return kd.bos.context.RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return kd.bos.context.RequestContext.get().getUserName();
    }

    public static Set<Long> queryAllGroupByUserId(Long userId) {
        return null;
    }

    public static List<UserInfo> getUserInfo(Set userIds, boolean flag) {
        return null;
    }

    public static Map<Long, Set<Long>> queryAllUserGroupMap(Set userGroupIds) {
        return null;
    }

    public static List<UserInfo> getUserInfo(List userIds, boolean flag) {
        return null;
    }

    public static UserInfo getUserOrGroupInfo(Object targetUserId) {
        return null;
    }

    public static List<UserInfo> getAllRefUserGropInfo(long id) {
        return null;
    }

    /** The user (bos_user record) of this id: its id, number and name; null where there is none. */
    public static UserInfo getUserInfo(Object sourceUserId) {
        kd.bos.dataentity.entity.DynamicObject user = sourceUserId == null ? null : kd.bos.runner.Store.byId("bos_user", sourceUserId);
        return user == null ? null : new UserInfo(user.getPkValue(), user.getString("number"), user.getString("name"), false);
    }
}

// Stand-in, not the real class: the current user comes from the request context; the rest are plain defaults.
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

    public static Map<Long, Set<Long>> queryAllUserGroupMap(Set set) {
        return null;
    }

    public static List<UserInfo> getUserInfo(List list, boolean flag) {
        return null;
    }

    public static UserInfo getUserOrGroupInfo(Object targetUserId) {
        return null;
    }

    public static List<UserInfo> getAllRefUserGropInfo(long id) {
        return null;
    }

    public static UserInfo getUserInfo(Object sourceUserId) {
        return null;
    }
}

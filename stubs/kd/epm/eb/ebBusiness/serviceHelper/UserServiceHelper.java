// Stand-in, not the real class: only what this project calls; getUsernameByUserid gives the store user's name.
package kd.epm.eb.ebBusiness.serviceHelper;

public class UserServiceHelper {

    public static String getUsernameByUserid(Long userId) {
        kd.bos.dataentity.entity.DynamicObject user = userId == null ? null : kd.bos.runner.Store.byId("bos_user", userId);
        return user == null || user.get("name") == null ? null : String.valueOf(user.get("name"));
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.serviceHelper;

public class UserServiceHelper {

    public static String getUsernameByUserid(Long userId) {
        return null;
    }
}

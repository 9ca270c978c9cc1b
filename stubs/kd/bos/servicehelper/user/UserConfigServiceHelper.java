// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {

    public static String getSetting(Object currUserId, String string) {
        return null;
    }

    public static void clearSetting(Object object, String entityId) {
    }

    public static void setSetting(Object object, String userSummaryFieldsKey, Object object2) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {

    public static String getSetting(Object currUserId, String key) {
        return null;
    }

    public static void clearSetting(Object userId, String entityId) {
    }

    public static void setSetting(Object userId, String userSummaryFieldsKey, Object value) {
    }
}

// Stand-in, not the real class: every app number has an app (see AppInfo).
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfoByNumber(Object appnum) {
        return appnum == null ? null : new AppInfo(appnum.toString());
    }

    public static AppInfo getAppInfo(Object appnum) {
        return appnum == null ? null : new AppInfo(appnum.toString());
    }

    public static String getAppNumberById(String appId) {
        return appId != null && appId.endsWith("_id") ? appId.substring(0, appId.length() - 3) : appId;
    }
}

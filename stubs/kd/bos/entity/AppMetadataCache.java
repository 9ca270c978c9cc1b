// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfoByNumber(Object appnum) {
        return null;
    }

    public static AppInfo getAppInfo(Object appnum) {
        return null;
    }

    public static String getAppNumberById(String appId) {
        return null;
    }
}

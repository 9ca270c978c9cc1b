// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static List<Map<String, String>> getProdInfosByGroup(String groupnumber) {
        return null;
    }

    public static LicenseCheckResult checkUserInGroup(Long currUserId, long value) {
        return null;
    }

    public static String getProductVersion() {
        return null;
    }

    public static LicenseCheckResult checkPerformGroup(String string) {
        return null;
    }

    public static LicenseCheckResult checkByAppAndBizObj(Object id, String string, Long userId) {
        return null;
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return null;
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return null;
    }
}

// Stand-in, not the real class: the licence service of this stand-in refuses every check; no key,
// flag or setting passes it. The product version is "4.0", under which every check in the code applies.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private static LicenseCheckResult refuse(String what) {
        return new LicenseCheckResult(false, "No licence for " + what + " (licence stand-in: every check is refused).");
    }

    public static List<Map<String, String>> getProdInfosByGroup(String groupnumber) {
        // one product in every group, so that the checks made on a group's products apply
        return new java.util.ArrayList<>(List.of(Map.of("groupnumber", String.valueOf(groupnumber))));
    }


    public static LicenseCheckResult checkUserInGroup(Long currUserId, long value) {
        return refuse("group " + value);
    }

    public static String getProductVersion() {
        return "4.0";
    }

    public static LicenseCheckResult checkPerformGroup(String string) {
        return refuse("perform group " + string);
    }

    public static LicenseCheckResult checkByAppAndBizObj(Object id, String string, Long userId) {
        return refuse("app " + id + ", object " + string);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return refuse("group " + groupId);
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return refuse("the modules of app " + appId);
    }

}

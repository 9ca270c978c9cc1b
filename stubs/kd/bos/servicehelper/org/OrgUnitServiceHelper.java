// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.org;

import java.util.Map;

public class OrgUnitServiceHelper {

    public static Map<String, Object> getCompanyfromOrg(Object longValue) {
        return null;
    }
}

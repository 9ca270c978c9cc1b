// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgMemberUtils {

    public static Map<Long, DynamicObject> getSelectOrgUnits(Long modelId, List distOrg) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrgTreeUtils {

    public static DynamicObjectCollection getSubOrgByParentId(String string, String orgSource, Object object, String string2, boolean check) {
        return null;
    }
}

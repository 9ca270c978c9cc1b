// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MemberAddServiceHelper {

    public static MemberAddServiceHelper getInstance() {
        return null;
    }

    public DynamicObject createCommonMemberObject(long modelId, long dimensionId, String string) {
        return null;
    }
}

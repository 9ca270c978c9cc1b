// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MemberAddServiceHelper {

    public static MemberAddServiceHelper getInstance() {
        return new MemberAddServiceHelper();
    }

    public DynamicObject createCommonMemberObject(long modelId, long dimensionId, String string) {
        return null;
    }
}

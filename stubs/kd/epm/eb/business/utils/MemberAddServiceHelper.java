// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance, createCommonMemberObject a new member of the model and dimension.
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MemberAddServiceHelper {

    public static MemberAddServiceHelper getInstance() {
        return new MemberAddServiceHelper();
    }

    /** A new member of that member entity, of the model and dimension, enabled. */
    public DynamicObject createCommonMemberObject(long modelId, long dimensionId, String entityNumber) {
        DynamicObject member = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entityNumber);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        member.set("enable", "1");
        return member;
    }
}

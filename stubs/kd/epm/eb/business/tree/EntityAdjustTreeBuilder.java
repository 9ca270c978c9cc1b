// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.tree;

import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class EntityAdjustTreeBuilder extends MemberTreeBuilder {

    public static EntityAdjustTreeBuilder get(MemberF7Parameter f7Param) {
        return new EntityAdjustTreeBuilder();
    }

    @Override
    public EntityAdjustTreeBuilder setTreeKey(String string) {
        return this;
    }
}

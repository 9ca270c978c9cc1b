// Stand-in, not the real class: only what this project calls, with plain defaults; it builds the tree as MemberTreeBuilder does.
package kd.epm.eb.business.tree;

import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class EntityAdjustTreeBuilder extends MemberTreeBuilder {

    public static EntityAdjustTreeBuilder get(MemberF7Parameter f7Param) {
        EntityAdjustTreeBuilder builder = new EntityAdjustTreeBuilder();
        builder.f7Param = f7Param;
        return builder;
    }

    @Override
    public EntityAdjustTreeBuilder setTreeKey(String treeKey) {
        super.setTreeKey(treeKey);
        return this;
    }
}

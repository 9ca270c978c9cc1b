package kd.epm.eb.formplugin.memberf7.newf7;

import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * Member tree selector whose left tree a subclass may build from virtual members: the left tree is
 * built through buildLeafTree, which by default builds the ordinary member tree.
 */
public class VirtualTreeF7 extends MemberTreeF7 {

    @Override
    protected void init_leftTree(MemberF7Parameter f7Param) {
        // A null parameter falls back to the page's own parameter. Subclasses override
        // buildLeafTree rather than init_leftTree.
        buildLeafTree(f7Param == null ? getF7Parameter() : f7Param);
    }

    protected void buildLeafTree(MemberF7Parameter f7Param) {
        super.init_leftTree(f7Param);
    }
}

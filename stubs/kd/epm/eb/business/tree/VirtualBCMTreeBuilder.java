// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.tree;

import java.util.Collection;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class VirtualBCMTreeBuilder extends MemberTreeBuilder {

    public static VirtualBCMTreeBuilder get(MemberF7Parameter f7Param) {
        return new VirtualBCMTreeBuilder();
    }

    public VirtualBCMTreeBuilder setCacheVirtualData(boolean cacheVirtualData) {
        return this;
    }

    public Collection<?> getVirtualMembers() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.tree;

import java.util.Collection;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class VirtualBCMTreeBuilder {

    public static VirtualBCMTreeBuilder get(MemberF7Parameter f7Param) {
        return null;
    }

    public Object setCacheVirtualData(boolean flag) {
        return null;
    }

    public Collection<?> getVirtualMembers() {
        return null;
    }
}

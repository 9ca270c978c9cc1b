// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree;

import java.util.Map;

public class DimensionMember {

    public static class DimensionMemberTreeHandle {

        public DimensionMemberTreeHandle() {
        }
    }

    public static class MemberTreeNode {

        public MemberTreeNode() {
        }

        public MemberTreeNode(Object currentNode, Object object, Map mappingParam) {
        }
    }
}

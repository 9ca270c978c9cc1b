// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.versionCopy;

import kd.epm.eb.common.cache.impl.Member;

public class VersionCopyUtils {

    public static Member getRootMember(Long modelId, long businessModelId, Long orgviewId) {
        return null;
    }

    public static Member getMemberTree(Member member, Long modelId, long businessModelId, Long orgviewId) {
        return null;
    }

    public static VersionCopyTreeNode buildTree(Object object, Long modelId, long businessModelId, Object object2, Object object3) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls. The root of the org view's tree is the model cache's root
// member of the Entity dimension in that view; a member is its own tree (the cache's member knows its children);
// buildTree gives the tree's node of that root (its number; no node without a root).
package kd.epm.eb.common.lazytree.versionCopy;

import kd.epm.eb.common.cache.impl.Member;

public class VersionCopyUtils {

    public static Member getRootMember(Long modelId, long businessModelId, Long orgviewId) {
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getRootMember("Entity", orgviewId);
    }

    public static Member getMemberTree(Member member, Long modelId, long businessModelId, Long orgviewId) {
        return member;
    }

    public static VersionCopyTreeNode buildTree(Object memberTree, Long modelId, long businessModelId, Object scheme, Object recordsByEntity) {
        return new VersionCopyTreeNode(memberTree == null ? null : ((Member) memberTree).getNumber());
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; get gives a builder that keeps its
// tree key (the cache key of its tree) and builds no nodes.
package kd.epm.eb.business.tree;

import java.util.List;
import java.util.Set;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

public class MemberTreeBuilder {

    private String treeKey;

    public static MemberTreeBuilder get(MemberF7Parameter f7Param) {
        return new MemberTreeBuilder();
    }

    public static void registerQueryListener(TreeView propertyTree, Object iSearchTree) {
    }

    public static void registerNodeListener(TreeView propertyTree, Object memberTreeRangeF7) {
    }

    public static void registerNodeCheckListener(TreeView propertyTree, Object memberTreeRangeF7) {
    }

    public static MemberTreeBuilder get(MemberF7Parameter _f7Param, LogStats stats) {
        return new MemberTreeBuilder();
    }

    public MemberTreeBuilder setTreeKey(String string) {
        this.treeKey = string;
        return this;
    }

    public String getCacheTreeKey() {
        return treeKey;
    }

    public void buildTree(TreeView view, IPageCache pageCache, Set selectedMemberIds) {
    }

    public void buildTree(TreeView treeView, IPageCache pageCache) {
    }

    public void stepLoadTree(TreeView treeView, List expandIds, String string, Object string2, Object object, IPageCache pageCache) {
    }
}

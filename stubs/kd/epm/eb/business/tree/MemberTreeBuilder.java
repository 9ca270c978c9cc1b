// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.tree;

import java.util.List;
import java.util.Set;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.formplugin.memberf7.newf7.MemberTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.MemberTreeRangeF7;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTree;

public class MemberTreeBuilder {

    public static MemberTreeBuilder get(MemberF7Parameter f7Param) {
        return null;
    }

    public static void registerQueryListener(TreeView propertyTree, ISearchTree iSearchTree) {
    }

    public static void registerNodeListener(TreeView propertyTree, MemberTreeRangeF7 memberTreeRangeF7) {
    }

    public static void registerNodeCheckListener(TreeView propertyTree, MemberTreeRangeF7 memberTreeRangeF7) {
    }

    public static void registerQueryListener(TreeView propertyTree, MemberTreeRangeF7 memberTreeRangeF7) {
    }

    public static void registerNodeListener(TreeView treeView, AbstractListF7 abstractListF7) {
    }

    public static void registerNodeListener(TreeView treeView, AbstractTreeF7 abstractTreeF7) {
    }

    public static void registerNodeCheckListener(TreeView treeView, AbstractTreeF7 abstractTreeF7) {
    }

    public static void registerQueryListener(TreeView treeView, MemberTreeF7 memberTreeF7) {
    }

    public static MemberTreeBuilder get(MemberF7Parameter _f7Param, LogStats stats) {
        return null;
    }

    public Object setTreeKey(String string) {
        return null;
    }

    public void buildTree(TreeView view, IPageCache pageCache, Set selectedMemberIds) {
    }

    public void buildTree(TreeView treeView, IPageCache pageCache) {
    }

    public void stepLoadTree(TreeView treeView, List expandIds, String string, Object string2, Object object, IPageCache pageCache) {
    }
}

// Stand-in, not the real class: only what this project calls; get keeps the member F7 parameter, buildTree builds the
// member tree of its dimension from the model cache (views are not kept): a node per member (the show type's text: name,
// number, or number and name), the top member as the root, added to the tree view.
package kd.epm.eb.business.tree;

import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class DynamicTreeBuilder {

    private final MemberF7Parameter param;

    private DynamicTreeBuilder(MemberF7Parameter param) {
        this.param = param;
    }

    public static DynamicTreeBuilder get(MemberF7Parameter orgF7Parameter) {
        return new DynamicTreeBuilder(orgF7Parameter);
    }

    public TreeNode buildTree(TreeView treeView, IPageCache pageCache, Set set) {
        IModelCacheHelper cache = param.getModelCacheHelper();
        Dimension dim = cache.getDimension(param.getDimensionId() != null ? param.getDimensionId() : param.getDimensionNumber());
        Member top = dim.getAllMembers().stream().filter(m -> m.getParentId() == 0L).findFirst().orElse(null);
        TreeNode root = top == null ? new TreeNode("", "", dim.getName()) : node(top, "");
        treeView.addNode(root);
        return root;
    }

    private TreeNode node(Member member, String parentId) {
        Object type = param.getValues().get("showType");
        String text = type == ShowTypeEnum.NUMBER ? member.getNumber() : type == ShowTypeEnum.NUMNAME ? member.getNumber() + " " + member.getName() : member.getName();
        TreeNode node = new TreeNode(parentId, String.valueOf(member.getId()), text);
        member.getChildren().forEach(child -> node.addChild(node(child, node.getId())));
        return node;
    }
}

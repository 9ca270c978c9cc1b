// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree;

import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeModel<T> {

    public TreeModel() {
    }

    public TreeModel(Object object) {
    }

    public TreeNode buildEntryTree(TreeView treeview) {
        return null;
    }

    public void cache2page(Object pageCache) {
    }

    public static TreeModel toTreeModel(Object pageCache) {
        return null;
    }

    public ITreeNode<T> getRoot() {
        return null;
    }

    public List<Long> seekChildrenByGivenNodeIds(Object id, boolean flag) {
        return null;
    }

    public ITreeNode searchByNodeId(Object currentnodeid) {
        return null;
    }
}

// Stand-in, not the real class: a tree of ITreeNode nodes: its TreeNode for a tree view, kept in the page cache (a
// serializable root), nodes searched by id.
package kd.epm.eb.common.tree;

import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeModel<T> {

    private static final String CACHE_KEY = "treemodel_root";

    private ITreeNode<T> root;

    public TreeModel() {
    }

    @SuppressWarnings("unchecked")
    public TreeModel(Object rootNode) {
        root = (ITreeNode<T>) rootNode;
    }

    /** The root as a TreeNode (with its children), added to the tree view. */
    public TreeNode buildEntryTree(TreeView treeview) {
        TreeNode node = toTreeNode(root, null);
        if (treeview != null && node != null) {
            treeview.deleteAllNodes();
            treeview.addNode(node);
        }
        return node;
    }

    private static TreeNode toTreeNode(ITreeNode<?> node, String parentId) {
        if (node == null) {
            return null;
        }
        TreeNode treeNode = new TreeNode(parentId, String.valueOf(node.getId()), node.getName());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            List<TreeNode> children = new java.util.ArrayList<>();
            node.getChildren().forEach(c -> children.add(toTreeNode(c, String.valueOf(node.getId()))));
            treeNode.setChildren(children);
        }
        return treeNode;
    }

    public void cache2page(Object pageCache) {
        if (root instanceof java.io.Serializable) {
            ((kd.bos.form.IPageCache) pageCache).put(CACHE_KEY, kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(root));
        }
    }

    public static TreeModel toTreeModel(Object pageCache) {
        String cached = ((kd.bos.form.IPageCache) pageCache).get(CACHE_KEY);
        return cached == null ? null : new TreeModel(kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(cached));
    }

    public ITreeNode<T> getRoot() {
        return root;
    }

    /** The ids of the node's descendants (with the node itself when flag). */
    public List<Long> seekChildrenByGivenNodeIds(Object id, boolean includeSelf) {
        List<Long> ids = new java.util.ArrayList<>();
        ITreeNode<?> node = searchByNodeId(id);
        if (node != null) {
            collect(node, ids);
            if (!includeSelf) {
                ids.remove(node.getId());
            }
        }
        return ids;
    }

    private static void collect(ITreeNode<?> node, List<Long> ids) {
        ids.add(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, ids));
        }
    }

    public ITreeNode searchByNodeId(Object currentnodeid) {
        return search(root, currentnodeid);
    }

    private static ITreeNode<?> search(ITreeNode<?> node, Object id) {
        if (node == null || id == null) {
            return null;
        }
        if (String.valueOf(node.getId()).equals(String.valueOf(id))) {
            return node;
        }
        if (node.getChildren() != null) {
            for (ITreeNode<?> child : node.getChildren()) {
                ITreeNode<?> found = search(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

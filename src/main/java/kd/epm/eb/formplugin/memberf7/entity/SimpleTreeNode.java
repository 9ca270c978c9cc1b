package kd.epm.eb.formplugin.memberf7.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A light copy of a member/property tree (id, checkable flag, children) that is kept in the page cache as JSON.
 */
public class SimpleTreeNode {

    private String id;
    /**
     * Defaults to true, so a node is checkable unless it is set otherwise.
     */
    private boolean checkAble = true;
    private List<SimpleTreeNode> child;

    public SimpleTreeNode() {
    }

    public SimpleTreeNode(String id) {
        this.id = id;
    }

    public void setCheckAble(boolean checkAble) {
        this.checkAble = checkAble;
    }

    /**
     * This reads the same field as isCheckAble.
     */
    public boolean checkAble() {
        return checkAble;
    }

    public boolean isCheckAble() {
        return checkAble;
    }

    public void setChild(List<SimpleTreeNode> childNodeList) {
        this.child = childNodeList;
    }

    public List<SimpleTreeNode> getChild() {
        return child;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Visits this node and all nodes below it, parents first. */
    public void iterate(Consumer<SimpleTreeNode> consumer) {
        // The node is visited before its children. A null child list ends the branch.
        consumer.accept(this);
        if (child != null) {
            for (SimpleTreeNode node : child) {
                node.iterate(consumer);
            }
        }
    }

    /** Visits this node and the nodes below it, parents first; a node for which the visitor returns true is not descended. */
    public void iterate(Predicate<SimpleTreeNode> visitor) {
        // Returning true prunes only this node's subtree; its siblings are still visited.
        if (visitor.test(this) || child == null) {
            return;
        }
        for (SimpleTreeNode node : child) {
            node.iterate(visitor);
        }
    }

    /**
     * Ids of the nodes
 on the path from this node down to the node with the given id, root first;
     * the node itself is included only if includeSelf. Empty if the id is not in this tree.
     */
    public List<String> getAllAncestry(String nodeId, boolean includeSelf) {
        List<String> path = new ArrayList<>();
        // Example: root A, child B, grandchild C. getAllAncestry("C", false) gives [A, B], and
        // with true it gives [A, B, C]. The target is the last entry, so removing it drops only
        // the node itself.
        if (findPath(nodeId, path) && !includeSelf) {
            path.remove(path.size() - 1);
        }
        return path;
    }

    private boolean findPath(String nodeId, List<String> path) {
        // The id is added before the check and removed on failure, so path always holds exactly
        // the current branch.
        path.add(id);
        // A node with a null id never matches, even when nodeId is null.
        if (id != null && id.equals(nodeId)) {
            return true;
        }
        if (child != null) {
            for (SimpleTreeNode node : child) {
                if (node.findPath(nodeId, path)) {
                    return true;
                }
            }
        }
        // Backtrack: this node is not on the path to the target.
        path.remove(path.size() - 1);
        return false;
    }
}

package kd.epm.eb.formplugin.templateperm.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * The nodes a tree search hit, in tree order, with a cursor on the one shown; the search buttons move
 * the cursor. The cursor starts before the first hit, so the first next(1) gives the first hit.
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TreeNode> hitNodes = new ArrayList<>(16);
    private int index = -1;

    public SearchResult() {
    }

    public SearchResult(List<TreeNode> hitNode) {
        if (hitNode != null) {
            // Copied, so later changes to the caller's list do not shift the hits or the cursor.
            this.hitNodes = new ArrayList<>(hitNode);
        }
    }

    /**
     * Moves the cursor by step (negative moves back) and returns the node it lands on; null, with
     * the cursor left where it was, when that passes either end.
     */
    public TreeNode next(int step) {
        int target = index + step;
        // With no hits, every step returns null and the cursor stays at -1.
        if (target < 0 || target >= hitNodes.size()) {
            return null;
        }
        index = target;
        return hitNodes.get(index);
    }

    /**
     * The node the cursor was on before it last moved by step (looked up, not moved to); null when
     * there is none.
     */
    public TreeNode pre(int step) {
        // Example: with the cursor at 3, pre(1) gives the node at 2 and the cursor stays at 3. At
        // 0, pre(1) gives null.
        int target = index - step;
        return target < 0 || target >= hitNodes.size() ? null : hitNodes.get(target);
    }
}

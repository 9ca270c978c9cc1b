package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;

/**
 * A node of the trees the task monitor and the supervision reminder build over orgs and tasks; each
 * kind of node keeps its own children.
 */
public abstract class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    public TreeNode() {
    }

    /**
     * Each subclass keeps children in its own typed list and may reject other node kinds.
     */
    public abstract void addChildNode(TreeNode childNode);

    public abstract boolean hasChild();
}

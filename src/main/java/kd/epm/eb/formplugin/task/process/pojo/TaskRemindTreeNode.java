package kd.epm.eb.formplugin.task.process.pojo;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An org of the supervision reminder's tree: how many of its tasks have not started and who runs
 * them. Executors are kept as user ids, and as indexes into a shared user map while cached.
 */
public class TaskRemindTreeNode extends TreeNode {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private int taskCount;
    private List<Long> executorIds;
    /**
     * Kept alongside executorIds, not derived from it; the two lists are set separately.
     */
    private List<Integer> executor;
    /**
     * Null until the first child is added; hasChild treats null and empty alike.
     */
    private List<TaskRemindTreeNode> children;

    public TaskRemindTreeNode() {
    }

    /**
     * A primitive id, so this constructor never leaves the id null. The no-argument one does.
     */
    public TaskRemindTreeNode(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public void addChildNode(TreeNode childNode) {
        if (childNode != null) {
            if (children == null) {
                children = new LinkedList<>();
            }
            // The cast throws ClassCastException for any other TreeNode kind. A null child is
            // ignored before the cast.
            children.add((TaskRemindTreeNode) childNode);
        }
    }

    @Override
    public boolean hasChild() {
        return children != null && !children.isEmpty();
    }

    /** Visits this node, then its children depth first. */
    public void iterate(Consumer<TaskRemindTreeNode> consumer) {
        consumer.accept(this);
        if (hasChild()) {
            for (TaskRemindTreeNode child : children) {
                child.iterate(consumer);
            }
        }
    }

    /** This node or the first node below it with the given id; null if there is none. */
    public TaskRemindTreeNode getChildNode(Long treeNodeId) {
        // A node without an id is never matched, but its children are still searched. A null
        // treeNodeId matches no node.
        if (id != null && id.equals(treeNodeId)) {
            return this;
        }
        if (hasChild()) {
            for (TaskRemindTreeNode child : children) {
                TaskRemindTreeNode found = child.getChildNode(treeNodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public List<TaskRemindTreeNode> getChildren() {
        return children;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public List<Long> getExecutorIds() {
        return executorIds;
    }

    public void setExecutorIds(List<Long> executorIds) {
        this.executorIds = executorIds;
    }

    public List<Integer> getExecutor() {
        return executor;
    }

    public void setExecutor(List<Integer> executor) {
        this.executor = executor;
    }
}

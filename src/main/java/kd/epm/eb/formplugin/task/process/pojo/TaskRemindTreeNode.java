package kd.epm.eb.formplugin.task.process.pojo;

import java.util.List;
import java.util.function.Consumer;

public class TaskRemindTreeNode {

    public TaskRemindTreeNode() {
    }

    public TaskRemindTreeNode(long value, String string) {
    }

    public void iterate(Consumer consumer) {
    }

    public TaskRemindTreeNode getChildNode(Long treeNodeId) {
        return null;
    }

    public boolean hasChild() {
        return false;
    }

    public List<TaskRemindTreeNode> getChildren() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object getName() {
        return null;
    }
}

// Stand-in, not the real class: the event with its source and keys, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.form.control.events;

public class TreeNodeEvent {
    private Object source;
    private Object nodeId;
    private Object parentNodeId;
    private int rowKey;

    public TreeNodeEvent() {
    }

    public TreeNodeEvent(Object source) {
        this.source = source;
    }

    public TreeNodeEvent(Object variableManagerList, Object parentid, Object id) {
        this.source = variableManagerList;
        this.parentNodeId = parentid;
        this.nodeId = id;
    }

    public Object getSource() {
        return source;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setCancel(boolean cancel) {
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public void setRowKey(int row) {
        this.rowKey = row;
    }
}

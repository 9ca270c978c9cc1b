// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class TreeNodeEvent {

    public TreeNodeEvent() {
    }

    public TreeNodeEvent(Object object) {
    }

    public TreeNodeEvent(Object variableManagerList, Object parentid, Object id) {
    }

    public Object getSource() {
        return null;
    }

    public int getRowKey() {
        return 0;
    }

    public Object getNodeId() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public Object getParentNodeId() {
        return null;
    }

    public void setRowKey(int row) {
    }
}

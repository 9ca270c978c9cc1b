// Stand-in, not the real class: only what this project calls, with plain defaults; it carries the tree, node and checked flag.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent {

    private Object source;
    private Object nodeId;
    private boolean checked;

    public TreeNodeCheckEvent() {
    }

    /** A node of the tree (source) checked or unchecked by the user. */
    public TreeNodeCheckEvent(Object source, Object nodeId, boolean checked) {
        this.source = source;
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getSource() {
        return source;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setCancel(boolean cancel) {
    }

    public boolean getChecked() {
        return checked;
    }
}

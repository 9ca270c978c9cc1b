// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent {

    public Object getSource() {
        return null;
    }

    public Object getNodeId() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public boolean getChecked() {
        return false;
    }
}

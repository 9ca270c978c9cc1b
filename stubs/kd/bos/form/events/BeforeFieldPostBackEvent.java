// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {

    public Object getSource() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public int getRowIndex() {
        return 0;
    }

    public String getKey() {
        return null;
    }
}

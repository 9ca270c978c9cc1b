// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class BeforeItemClickEvent {

    public String getItemKey() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public Object getSource() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public class HyperLinkClickEvent {

    public int getRowIndex() {
        return 0;
    }

    public String getFieldName() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}

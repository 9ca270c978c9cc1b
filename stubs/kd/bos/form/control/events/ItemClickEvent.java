// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class ItemClickEvent {

    public ItemClickEvent() {
    }

    public ItemClickEvent(Object plugin, Object btnName, Object string) {
    }

    public String getItemKey() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}

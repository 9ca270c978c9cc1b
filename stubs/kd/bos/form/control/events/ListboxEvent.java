// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class ListboxEvent {

    public ListboxEvent() {
    }

    public ListboxEvent(Object listbox, String string) {
    }

    public String getItemId() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class ListboxEvent {

    // the id of the item clicked
    private String itemId;

    public ListboxEvent() {
    }

    public ListboxEvent(Object listbox, String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}

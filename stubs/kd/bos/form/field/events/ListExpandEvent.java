// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

public class ListExpandEvent {

    public ListExpandEvent() {
    }

    public ListExpandEvent(String billListKey, Object focusRowPkId, int rowIndex) {
    }
}

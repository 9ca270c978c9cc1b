// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;


public class ListGridView extends kd.bos.form.control.Control {

    /**
     * Registers nothing in this stub, so clicks never reach the listener; the platform's grid adds
     * it.
     */
    public void addClickListener(kd.bos.form.control.events.ClickListener modelDistributeListPlugin) {
    }

    public void setOrderAndFilter(int value) {
    }

}

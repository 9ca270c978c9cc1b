// Stand-in, not the real class: a button, a control with a key; click() in code reaches its click listeners.
package kd.bos.form.control;


public class Button extends Control {

    public Button() {
    }

    public void addClickListener(Object dataLockEntityPlugin3) {
        getRunnerListeners().add(dataLockEntityPlugin3);
    }

    /** Clicks the button in code: its click listeners get click, as the host's do. */
    public void click() {
        java.util.EventObject evt = new java.util.EventObject(this);
        new java.util.ArrayList<>(getRunnerListeners()).stream().filter(l -> l instanceof kd.bos.form.control.events.ClickListener)
                .forEach(l -> ((kd.bos.form.control.events.ClickListener) l).click(evt));
    }

    public void setKey(Object key) {
        super.setKey(key == null ? null : key.toString());
    }

    public void setView(Object view) {
        super.setView(view);
    }

    public String getKey() {
        return super.getKey();
    }

    public String getOperationKey() {
        return null;
    }

}

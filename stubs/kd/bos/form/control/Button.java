// Stand-in, not the real class: a button, a control with a key.
package kd.bos.form.control;


public class Button extends Control {

    public Button() {
    }

    public void addClickListener(Object dataLockEntityPlugin3) {
        getRunnerListeners().add(dataLockEntityPlugin3);
    }

    public void click() {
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

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;


public class Button {

    public Button() {
    }

    public void addClickListener(Object dataLockEntityPlugin3) {
    }

    public void click() {
    }

    public void setKey(Object key) {
    }

    public void setView(Object view) {
    }

    public String getKey() {
        return null;
    }

    public String getOperationKey() {
        return null;
    }

}

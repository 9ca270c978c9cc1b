// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

public class DecimalEdit extends kd.bos.form.control.Control {

    public Object getProperty() {
        return null;
    }

    public void setMustInput(boolean flag) {
    }
}

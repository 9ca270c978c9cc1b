// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

public class Vector extends kd.bos.form.control.Control {

    public Vector() {
    }

    public void setFontClass(Object fontClass) {
    }

    public void setKey(Object key) {
    }

    public void setView(Object view) {
    }
}

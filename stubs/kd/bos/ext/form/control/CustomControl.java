// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.ext.form.control;

public class CustomControl extends kd.bos.form.control.Control {

    public void setData(Object invokePojo) {
    }
}

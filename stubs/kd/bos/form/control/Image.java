// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

public class Image extends kd.bos.form.control.Control {

    public void setUrl(String url) {
    }
}

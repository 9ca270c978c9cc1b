// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

public class CodeEdit extends kd.bos.form.control.Control {

    public String getText() {
        return null;
    }

    public void setText(String content) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.form;

public class FormView {

    public FormView() {
    }

    public String getFormId() {
        return null;
    }

    public boolean isDestory() {
        return false;
    }
}

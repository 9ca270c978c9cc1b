// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

public class SplitContainer extends kd.bos.form.control.Control {

    public void hidePanel(Object left, boolean hidden) {
    }

    public void setCollapse(String panelKey, boolean hidden) {
    }

    public void hidePanel(Object left, Boolean isHide) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.container;

public class AdvContainer extends kd.bos.form.control.Control {

    public void setCollapse(boolean collapse) {
    }
}

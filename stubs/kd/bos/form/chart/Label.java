// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.chart;

public class Label {

    public Label() {
    }

    public void setFormatter(String formatter) {
    }

    public void setPosition(Object insideRight) {
    }

    public void setShow(boolean show) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form;

public class Margin {

    public Margin() {
    }

    public void setLeft(String left) {
    }

    public void setRight(String right) {
    }

    public void setTop(String top) {
    }

    public void setBottom(String bottom) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form;

public class Border {

    public Border() {
    }

    public void setTop(String top) {
    }

    public void setRight(String right) {
    }

    public void setBottom(String bottom) {
    }

    public void setLeft(String left) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form;

public class Margin {

    public Margin() {
    }

    public void setLeft(String string) {
    }

    public void setRight(String string) {
    }

    public void setTop(String string) {
    }

    public void setBottom(String string) {
    }
}

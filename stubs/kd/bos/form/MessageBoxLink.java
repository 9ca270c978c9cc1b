// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class MessageBoxLink {

    public MessageBoxLink() {
    }

    public void setIndex(int value) {
    }

    public void setText(Object text) {
    }
}

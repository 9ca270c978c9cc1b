// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form;

public class Style {

    public Style() {
    }

    public void setMargin(Margin margin) {
    }

    public void setPadding(Padding padding) {
    }

    public Border getBorder() {
        return null;
    }

    public void setBorder(Border border) {
    }

    public Margin getMargin() {
        return null;
    }

    public Padding getPadding() {
        return null;
    }
}

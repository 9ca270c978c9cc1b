// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class StyleCss {

    public StyleCss() {
    }

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }

    public String getHeight() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class StyleCss {

    public StyleCss() {
    }

    public void setWidth(String string) {
    }

    public void setHeight(String string) {
    }

    public String getHeight() {
        return null;
    }
}

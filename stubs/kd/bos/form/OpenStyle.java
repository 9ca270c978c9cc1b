// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class OpenStyle {

    public void setShowType(Object modal) {
    }

    public void setInlineStyleCss(StyleCss css) {
    }

    public void setTargetKey(String string) {
    }

    public void setFloatingDirection(Object rightCenter) {
    }

    public void setNoSwitchFocus(boolean flag) {
    }

    public StyleCss getInlineStyleCss() {
        return null;
    }
}

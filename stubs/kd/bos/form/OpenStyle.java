// Stand-in, not the real class: how a form opens (its show type is kept).
package kd.bos.form;

public class OpenStyle {
    private Object showType;

    public String toString() {
        return "showType=" + showType;
    }

    public void setShowType(Object modal) {
        this.showType = modal;
    }

    public Object getShowType() {
        return showType;
    }

    public void setInlineStyleCss(StyleCss css) {
    }

    public void setTargetKey(String targetKey) {
    }

    public void setFloatingDirection(Object rightCenter) {
    }

    public void setNoSwitchFocus(boolean noSwitchFocus) {
    }

    public StyleCss getInlineStyleCss() {
        return null;
    }
}

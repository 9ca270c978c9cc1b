// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class StylePojo {

    public StylePojo() {
    }

    public void setWidthString(String string) {
    }

    public StylePojo setHeightString(String string) {
        return null;
    }

    public void setOpacityString(String string) {
    }

    public void setPointerEventsString(String string) {
    }

    public void setBackgroundColorString(String string) {
    }

    public void setWhiteSpaceString(String string) {
    }

    public void setLineHeightString(String string) {
    }

    public void setLeftString(String string) {
    }

    public void setDisplayString(String string) {
    }

    public void setMarginRightString(String string) {
    }

    public StylePojo setCursorString(String string) {
        return null;
    }

    public StylePojo setColorString(String string) {
        return null;
    }

    public StylePojo setBorderColorString(String string) {
        return null;
    }

    public Object setMinWidthString(String string) {
        return null;
    }

    public Object setPaddingLeftString(String string) {
        return null;
    }

    public Object setPaddingString(String string) {
        return null;
    }

    public StylePojo setBorderBottomString(String string) {
        return null;
    }

    public void setTextAlignString(String string) {
    }

    public void setFontFamilyString(String string) {
    }

    public void setBorderTopString(String string) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class StylePojo {

    public StylePojo() {
    }

    public StylePojo setWidthString(String string) {
        return this;
    }

    public StylePojo setHeightString(String string) {
        return null;
    }

    public StylePojo setOpacityString(String string) {
        return this;
    }

    public StylePojo setPointerEventsString(String string) {
        return this;
    }

    public StylePojo setBackgroundColorString(String string) {
        return this;
    }

    public StylePojo setWhiteSpaceString(String string) {
        return this;
    }

    public StylePojo setLineHeightString(String string) {
        return this;
    }

    public StylePojo setLeftString(String string) {
        return this;
    }

    public StylePojo setDisplayString(String string) {
        return this;
    }

    public StylePojo setMarginRightString(String string) {
        return this;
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

    public StylePojo setMinWidthString(String string) {
        return this;
    }

    public StylePojo setPaddingLeftString(String string) {
        return this;
    }

    public StylePojo setPaddingString(String string) {
        return this;
    }

    public StylePojo setBorderBottomString(String string) {
        return null;
    }

    public StylePojo setTextAlignString(String string) {
        return this;
    }

    public StylePojo setFontFamilyString(String string) {
        return this;
    }

    public StylePojo setBorderTopString(String string) {
        return this;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class StylePojo {
    private String fontWeightString;
    private String fontSizeString;
    private String wordBreakString;
    private String topString;
    private String resizeString;
    private String zindexString;
    private String overflowString;
    private String positionString;

    private String widthString;
    private String heightString;
    private String opacityString;
    private String pointerEventsString;
    private String backgroundColorString;
    private String whiteSpaceString;
    private String lineHeightString;
    private String leftString;
    private String displayString;
    private String marginRightString;
    private String cursorString;
    private String colorString;
    private String borderColorString;
    private String minWidthString;
    private String paddingLeftString;
    private String paddingString;
    private String borderBottomString;
    private String textAlignString;
    private String fontFamilyString;
    private String borderTopString;

    public StylePojo() {
    }

    public StylePojo setWidthString(String string) {
        this.widthString = string;
        return this;
    }

    public StylePojo setHeightString(String string) {
        this.heightString = string;
        return this;
    }

    public StylePojo setOpacityString(String string) {
        this.opacityString = string;
        return this;
    }

    public StylePojo setPointerEventsString(String string) {
        this.pointerEventsString = string;
        return this;
    }

    public StylePojo setBackgroundColorString(String string) {
        this.backgroundColorString = string;
        return this;
    }

    public StylePojo setWhiteSpaceString(String string) {
        this.whiteSpaceString = string;
        return this;
    }

    public StylePojo setLineHeightString(String string) {
        this.lineHeightString = string;
        return this;
    }

    public StylePojo setLeftString(String string) {
        this.leftString = string;
        return this;
    }

    public StylePojo setDisplayString(String string) {
        this.displayString = string;
        return this;
    }

    public StylePojo setMarginRightString(String string) {
        this.marginRightString = string;
        return this;
    }

    public StylePojo setCursorString(String string) {
        this.cursorString = string;
        return this;
    }

    public StylePojo setColorString(String string) {
        this.colorString = string;
        return this;
    }

    public StylePojo setBorderColorString(String string) {
        this.borderColorString = string;
        return this;
    }

    public StylePojo setMinWidthString(String string) {
        this.minWidthString = string;
        return this;
    }

    public StylePojo setPaddingLeftString(String string) {
        this.paddingLeftString = string;
        return this;
    }

    public StylePojo setPaddingString(String string) {
        this.paddingString = string;
        return this;
    }

    public StylePojo setBorderBottomString(String string) {
        this.borderBottomString = string;
        return this;
    }

    public StylePojo setTextAlignString(String string) {
        this.textAlignString = string;
        return this;
    }

    public StylePojo setFontFamilyString(String string) {
        this.fontFamilyString = string;
        return this;
    }

    public StylePojo setBorderTopString(String string) {
        this.borderTopString = string;
        return this;
    }
    public String getWidthString() {
        return widthString;
    }

    public String getHeightString() {
        return heightString;
    }

    public String getOpacityString() {
        return opacityString;
    }

    public String getPointerEventsString() {
        return pointerEventsString;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public String getWhiteSpaceString() {
        return whiteSpaceString;
    }

    public String getLineHeightString() {
        return lineHeightString;
    }

    public String getLeftString() {
        return leftString;
    }

    public String getDisplayString() {
        return displayString;
    }

    public String getMarginRightString() {
        return marginRightString;
    }

    public String getCursorString() {
        return cursorString;
    }

    public String getColorString() {
        return colorString;
    }

    public String getBorderColorString() {
        return borderColorString;
    }

    public String getMinWidthString() {
        return minWidthString;
    }

    public String getPaddingLeftString() {
        return paddingLeftString;
    }

    public String getPaddingString() {
        return paddingString;
    }

    public String getBorderBottomString() {
        return borderBottomString;
    }

    public String getTextAlignString() {
        return textAlignString;
    }

    public String getFontFamilyString() {
        return fontFamilyString;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public StylePojo setOverflowString(String p0) {
        this.overflowString = p0;
        return this;
    }

    public StylePojo setPositionString(String p0) {
        this.positionString = p0;
        return this;
    }

    public StylePojo setResizeString(String p0) {
        this.resizeString = p0;
        return this;
    }

    public StylePojo setZindexString(String p0) {
        this.zindexString = p0;
        return this;
    }

    public StylePojo setTopString(String p0) {
        this.topString = p0;
        return this;
    }

    public StylePojo setFontSizeString(String p0) {
        this.fontSizeString = p0;
        return this;
    }

    public StylePojo setWordBreakString(String p0) {
        this.wordBreakString = p0;
        return this;
    }

    public StylePojo setFontWeightString(String p0) {
        this.fontWeightString = p0;
        return this;
    }
}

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

    public StylePojo setWidthString(String widthString) {
        this.widthString = widthString;
        return this;
    }

    public StylePojo setHeightString(String heightString) {
        this.heightString = heightString;
        return this;
    }

    public StylePojo setOpacityString(String opacityString) {
        this.opacityString = opacityString;
        return this;
    }

    public StylePojo setPointerEventsString(String pointerEventsString) {
        this.pointerEventsString = pointerEventsString;
        return this;
    }

    public StylePojo setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
        return this;
    }

    public StylePojo setWhiteSpaceString(String whiteSpaceString) {
        this.whiteSpaceString = whiteSpaceString;
        return this;
    }

    public StylePojo setLineHeightString(String lineHeightString) {
        this.lineHeightString = lineHeightString;
        return this;
    }

    public StylePojo setLeftString(String leftString) {
        this.leftString = leftString;
        return this;
    }

    public StylePojo setDisplayString(String displayString) {
        this.displayString = displayString;
        return this;
    }

    public StylePojo setMarginRightString(String marginRightString) {
        this.marginRightString = marginRightString;
        return this;
    }

    public StylePojo setCursorString(String cursorString) {
        this.cursorString = cursorString;
        return this;
    }

    public StylePojo setColorString(String colorString) {
        this.colorString = colorString;
        return this;
    }

    public StylePojo setBorderColorString(String borderColorString) {
        this.borderColorString = borderColorString;
        return this;
    }

    public StylePojo setMinWidthString(String minWidthString) {
        this.minWidthString = minWidthString;
        return this;
    }

    public StylePojo setPaddingLeftString(String paddingLeftString) {
        this.paddingLeftString = paddingLeftString;
        return this;
    }

    public StylePojo setPaddingString(String paddingString) {
        this.paddingString = paddingString;
        return this;
    }

    public StylePojo setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
        return this;
    }

    public StylePojo setTextAlignString(String textAlignString) {
        this.textAlignString = textAlignString;
        return this;
    }

    public StylePojo setFontFamilyString(String fontFamilyString) {
        this.fontFamilyString = fontFamilyString;
        return this;
    }

    public StylePojo setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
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

    public StylePojo setOverflowString(String overflowString) {
        this.overflowString = overflowString;
        return this;
    }

    public StylePojo setPositionString(String positionString) {
        this.positionString = positionString;
        return this;
    }

    public StylePojo setResizeString(String resizeString) {
        this.resizeString = resizeString;
        return this;
    }

    public StylePojo setZindexString(String zindexString) {
        this.zindexString = zindexString;
        return this;
    }

    public StylePojo setTopString(String topString) {
        this.topString = topString;
        return this;
    }

    public StylePojo setFontSizeString(String fontSizeString) {
        this.fontSizeString = fontSizeString;
        return this;
    }

    public StylePojo setWordBreakString(String wordBreakString) {
        this.wordBreakString = wordBreakString;
        return this;
    }

    public StylePojo setFontWeightString(String fontWeightString) {
        this.fontWeightString = fontWeightString;
        return this;
    }
}

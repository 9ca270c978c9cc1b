/*
 * Keeps the CSS values of one table selector as plain strings, one field per property, and each
 * getter returns exactly what its setter stored. Nothing is checked or converted: a value such as
 * "1px solid #ddd" or "12px" is kept as text, and a field never set stays null. Because every
 * setter returns this, a whole style is written as one expression, e.g. new
 * RuleBatchStylePojo().setWidthString("80px").setTextAlignString("center").
 */
package kd.epm.eb.formplugin.rulebatch;

/**
 * CSS properties of one selector of the rule batch table (injected into the page as JSON); each
 * setter returns the pojo so styles are built in a chain.
 */
public class RuleBatchStylePojo {

    private String borderBottomString;
    private String borderLeftString;
    private String borderRightString;
    /**
     * Shorthand for all four border sides. It is stored apart from the per-side fields, so setting
     * it clears none of them and both may be set at once.
     */
    private String borderString;
    private String borderTopString;
    private String colorString;
    private String cursorString;
    private String fontSizeString;
    private String fontWeightString;
    /**
     * Any CSS length text with its unit, e.g. "32px". A bare number is stored as given and no unit
     * is added.
     */
    private String heightString;
    /**
     * In CSS an offset such as left only moves an element whose position (positionString) is not
     * static.
     */
    private String leftString;
    /**
     * In CSS, min-width wins over max-width when the two conflict, so setting minWidthString above
     * maxWidthString makes the maximum ineffective.
     */
    private String maxWidthString;
    private String minWidthString;
    private String paddingString;
    private String positionString;
    /**
     * With table-layout fixed, CSS sizes columns from the table width and the first row's widths
     * rather than from cell content.
     */
    private String tableLayoutString;
    private String textAlignString;
    private String verticalAlignString;
    /**
     * In CSS, visibility hidden keeps the element's space in the layout, unlike display none.
     */
    private String visibilityString;
    private String widthString;
    /**
     * Decides how CSS may break long words that overflow a cell, e.g. break-all.
     */
    private String wordBreakString;
    /**
     * z-index kept as text, e.g. "10". In CSS it only affects positioned elements, so it works
     * together with positionString.
     */
    private String zindexString;

    public String getBorderBottomString() {
        return borderBottomString;
    }

    /**
     * Like every setter here, it stores the value unchecked and returns this same instance rather
     * than a copy, so a chain of setters edits one object.
     */
    public RuleBatchStylePojo setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
        return this;
    }

    public String getBorderLeftString() {
        return borderLeftString;
    }

    public RuleBatchStylePojo setBorderLeftString(String borderLeftString) {
        this.borderLeftString = borderLeftString;
        return this;
    }

    public String getBorderRightString() {
        return borderRightString;
    }

    public RuleBatchStylePojo setBorderRightString(String borderRightString) {
        this.borderRightString = borderRightString;
        return this;
    }

    public String getBorderString() {
        return borderString;
    }

    public RuleBatchStylePojo setBorderString(String borderString) {
        this.borderString = borderString;
        return this;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public RuleBatchStylePojo setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
        return this;
    }

    public String getColorString() {
        return colorString;
    }

    public RuleBatchStylePojo setColorString(String colorString) {
        this.colorString = colorString;
        return this;
    }

    public String getCursorString() {
        return cursorString;
    }

    public RuleBatchStylePojo setCursorString(String cursorString) {
        this.cursorString = cursorString;
        return this;
    }

    public String getFontSizeString() {
        return fontSizeString;
    }

    public RuleBatchStylePojo setFontSizeString(String fontSizeString) {
        this.fontSizeString = fontSizeString;
        return this;
    }

    public String getFontWeightString() {
        return fontWeightString;
    }

    public RuleBatchStylePojo setFontWeightString(String fontWeightString) {
        this.fontWeightString = fontWeightString;
        return this;
    }

    public String getHeightString() {
        return heightString;
    }

    public RuleBatchStylePojo setHeightString(String heightString) {
        this.heightString = heightString;
        return this;
    }

    public String getLeftString() {
        return leftString;
    }

    public RuleBatchStylePojo setLeftString(String leftString) {
        this.leftString = leftString;
        return this;
    }

    public String getMaxWidthString() {
        return maxWidthString;
    }

    public RuleBatchStylePojo setMaxWidthString(String maxWidthString) {
        this.maxWidthString = maxWidthString;
        return this;
    }

    public String getMinWidthString() {
        return minWidthString;
    }

    public RuleBatchStylePojo setMinWidthString(String minWidthString) {
        this.minWidthString = minWidthString;
        return this;
    }

    public String getPaddingString() {
        return paddingString;
    }

    public RuleBatchStylePojo setPaddingString(String paddingString) {
        this.paddingString = paddingString;
        return this;
    }

    public String getPositionString() {
        return positionString;
    }

    public RuleBatchStylePojo setPositionString(String positionString) {
        this.positionString = positionString;
        return this;
    }

    public String getTableLayoutString() {
        return tableLayoutString;
    }

    public RuleBatchStylePojo setTableLayoutString(String tableLayoutString) {
        this.tableLayoutString = tableLayoutString;
        return this;
    }

    public String getTextAlignString() {
        return textAlignString;
    }

    public RuleBatchStylePojo setTextAlignString(String textAlignString) {
        this.textAlignString = textAlignString;
        return this;
    }

    public String getVerticalAlignString() {
        return verticalAlignString;
    }

    public RuleBatchStylePojo setVerticalAlignString(String verticalAlignString) {
        this.verticalAlignString = verticalAlignString;
        return this;
    }

    public String getVisibilityString() {
        return visibilityString;
    }

    public RuleBatchStylePojo setVisibilityString(String visibilityString) {
        this.visibilityString = visibilityString;
        return this;
    }

    public String getWidthString() {
        return widthString;
    }

    public RuleBatchStylePojo setWidthString(String widthString) {
        this.widthString = widthString;
        return this;
    }

    public String getWordBreakString() {
        return wordBreakString;
    }

    public RuleBatchStylePojo setWordBreakString(String wordBreakString) {
        this.wordBreakString = wordBreakString;
        return this;
    }

    public String getZindexString() {
        return zindexString;
    }

    public RuleBatchStylePojo setZindexString(String zindexString) {
        this.zindexString = zindexString;
        return this;
    }
}

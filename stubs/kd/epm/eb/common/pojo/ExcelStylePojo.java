// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class ExcelStylePojo {

    private String borderBottomString;
    private String borderLeftString;
    private String borderRightString;
    private String borderTopString;
    private String horizontalAlignment;
    private String verticalAlignment;
    private boolean wrapTextBoolean;

    public ExcelStylePojo setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
        return this;
    }

    public ExcelStylePojo setBorderLeftString(String borderLeftString) {
        this.borderLeftString = borderLeftString;
        return this;
    }

    public ExcelStylePojo setBorderRightString(String borderRightString) {
        this.borderRightString = borderRightString;
        return this;
    }

    public ExcelStylePojo setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
        return this;
    }

    public ExcelStylePojo setHorizontalAlignment(String horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        return this;
    }

    public ExcelStylePojo setVerticalAlignment(String verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        return this;
    }

    public ExcelStylePojo setWrapTextBoolean(boolean wrapTextBoolean) {
        this.wrapTextBoolean = wrapTextBoolean;
        return this;
    }
    public String getBorderBottomString() {
        return borderBottomString;
    }

    public String getBorderLeftString() {
        return borderLeftString;
    }

    public String getBorderRightString() {
        return borderRightString;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    public boolean getWrapTextBoolean() {
        return wrapTextBoolean;
    }

}

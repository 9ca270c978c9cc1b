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

    public ExcelStylePojo setBorderBottomString(String p0) {
        this.borderBottomString = p0;
        return this;
    }

    public ExcelStylePojo setBorderLeftString(String p0) {
        this.borderLeftString = p0;
        return this;
    }

    public ExcelStylePojo setBorderRightString(String p0) {
        this.borderRightString = p0;
        return this;
    }

    public ExcelStylePojo setBorderTopString(String p0) {
        this.borderTopString = p0;
        return this;
    }

    public ExcelStylePojo setHorizontalAlignment(String p0) {
        this.horizontalAlignment = p0;
        return this;
    }

    public ExcelStylePojo setVerticalAlignment(String p0) {
        this.verticalAlignment = p0;
        return this;
    }

    public ExcelStylePojo setWrapTextBoolean(boolean p0) {
        this.wrapTextBoolean = p0;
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

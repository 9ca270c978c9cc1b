// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class VectorAp extends kd.bos.metadata.form.ControlAp<kd.bos.form.control.Control> {

    public VectorAp() {
    }

    public void setKey(String key) {
    }

    public void setfontClass(String fontClass) {
    }

    public void setForeColor(String foreColor) {
    }

    /**
     * Null in this stub, and setKey and the style setters store nothing.
     */
    public Object createControl() {
        return null;
    }

    public void setFontSize(int value) {
    }

    public void setGrow(int value) {
    }

    public void setShrink(int value) {
    }

    public void setStyle(Style vectorApStyle) {
    }

    public void setNeedHoverClass(boolean needoverclass) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setRadius(String radius) {
    }
}

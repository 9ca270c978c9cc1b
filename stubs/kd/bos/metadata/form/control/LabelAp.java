// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.form.Style;

public class LabelAp extends kd.bos.metadata.form.ControlAp<kd.bos.form.control.Label> {

    public LabelAp() {
    }

    public void setFontSize(int value) {
    }

    public void setGrow(int value) {
    }

    public void setShrink(int value) {
    }

    public void setName(LocaleString localeString) {
    }

    public void setStyle(Style labelApStyle) {
    }

    public void setKey(Object key) {
    }

    public void setClickable(boolean flag) {
    }

    public void setForeColor(String string) {
    }

    public String getKey() {
        return null;
    }

    public void setBackColor(String string) {
    }

    public void setAutoTextWrap(boolean flag) {
    }

    public void setCtlTips(Tips t) {
    }

    public void setOperationKey(String string) {
    }

    public void setCustomeStyles(String string) {
    }

    public Object createControl() {
        return null;
    }

    public LocaleString getName() {
        return null;
    }

    public void setLineHeight(String string) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its key and text
// (createControl: a map of them).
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

    private Object key;
    private LocaleString name;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style labelApStyle) {
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public void setClickable(boolean clickable) {
    }

    public void setForeColor(String foreColor) {
    }

    public String getKey() {
        return key == null ? null : key.toString();
    }

    public void setBackColor(String backColor) {
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
    }

    public void setCtlTips(Tips t) {
    }

    public void setOperationKey(String operationKey) {
    }

    public void setCustomeStyles(String customStyles) {
    }

    /**
     * This stub puts only key and name in the map; its other setters store nothing, so style,
     * colors and font never reach it.
     */
    public Object createControl() {
        java.util.Map<String, Object> control = new java.util.LinkedHashMap<>();
        control.put("key", getKey());
        control.put("name", name == null ? null : name.toString());
        return control;
    }

    public LocaleString getName() {
        return name;
    }

    public void setLineHeight(String lineHeight) {
    }
}

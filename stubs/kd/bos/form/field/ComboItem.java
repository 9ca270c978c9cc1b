// Stand-in, not the real class: only what this project calls; keeps its caption and value.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(Object caption, Object key) {
        this.caption = caption instanceof LocaleString ? (LocaleString) caption : caption == null ? null : new LocaleString(caption.toString());
        this.value = key == null ? null : key.toString();
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(Object number) {
        this.value = number == null ? null : number.toString();
    }

    /**
     * Visibility is ignored here; the real item keeps the flag set.
     */
    public void setItemVisible(boolean itemVisible) {
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }
}

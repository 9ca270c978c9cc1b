// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    public ComboItem() {
    }

    public ComboItem(Object object, Object key) {
    }

    public void setCaption(LocaleString localeString) {
    }

    public String getValue() {
        return null;
    }

    public void setValue(Object number) {
    }

    public void setItemVisible(boolean flag) {
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return null;
    }
}

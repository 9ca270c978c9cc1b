// Stand-in, not the real class: only what this project calls; an item of a combo field (its value and name), as the form's
// metadata gives it.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setName(LocaleString localeString) {
        name = localeString;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }
}

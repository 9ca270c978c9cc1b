// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    public String getValue() {
        return null;
    }

    public void setName(LocaleString localeString) {
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp extends kd.bos.metadata.form.ControlAp<Object> {

    public TabPageAp() {
    }

    public void setName(LocaleString localeString) {
    }

    public void setKey(Object tabKey) {
    }

    public String getKey() {
        return null;
    }

    public void setId(Object tabkey) {
    }
}

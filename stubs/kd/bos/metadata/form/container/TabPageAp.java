// Stand-in, not the real class: only what this project calls, with plain defaults; a tab page keeps its key and name.
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp extends kd.bos.metadata.form.ControlAp<Object> {

    private Object key;

    private LocaleString name;

    public TabPageAp() {
    }

    public void setName(LocaleString localeString) {
        this.name = localeString;
    }

    public void setKey(Object tabKey) {
        this.key = tabKey;
    }

    public String getKey() {
        return key == null ? null : String.valueOf(key);
    }

    @Override
    public LocaleString getName() {
        return name;
    }

    public void setId(Object tabkey) {
    }
}

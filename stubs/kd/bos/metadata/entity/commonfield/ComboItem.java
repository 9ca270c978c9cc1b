// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    public ComboItem(int value, Object caption, Object number) {
    }

    public ComboItem() {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setValue(Object tabKey) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {

    public TextProp() {
    }

    public void setDbIgnore(boolean flag) {
    }

    public void setDisplayName(LocaleString localeString) {
    }

    public void setAlias(String string) {
    }

    public void setMaxLenth(Object maxLenthInteger) {
    }

    public void setName(Object keyString) {
    }

    public int getMaxLenth() {
        return 0;
    }
}

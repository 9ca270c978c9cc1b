// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {

    public String getKey() {
        return null;
    }

    public LocaleString getName() {
        return null;
    }
}

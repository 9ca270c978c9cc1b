// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity;

import java.util.List;

public class EntryEntity extends EntityItem {

    public List<EntityItem<?>> getItems() {
        return null;
    }
}

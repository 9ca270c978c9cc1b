// Stand-in, not the real class: only what this project calls; an entry of a form's metadata, with its items (a list).
package kd.bos.metadata.entity;

import java.util.List;

public class EntryEntity extends EntityItem {

    private final List<EntityItem<?>> items = new java.util.ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}

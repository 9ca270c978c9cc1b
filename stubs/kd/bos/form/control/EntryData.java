// Stand-in, not the real class: only what this project calls, with plain defaults; it holds the rows a grid gives and their count.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] entities;

    public EntryData() {
        this(null);
    }

    EntryData(DynamicObject[] entities) {
        this.entities = entities;
    }

    public DynamicObject[] getDataEntitys() {
        return entities;
    }

    public int getEndIndex() {
        return 0;
    }

    public int getStartIndex() {
        return 0;
    }

    /** The grid's data: its row count ("rowcount"). */
    public java.util.Map<String, Object> getData() {
        return entities == null ? null : new java.util.HashMap<>(java.util.Map.of("rowcount", entities.length));
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;

public class Field<T> {

    public String getKey() {
        return null;
    }

    public void setEditStyle(int value) {
    }

    public void setId(String fieldKey) {
    }

    public void setKey(String fieldKey) {
    }

    public void setMustInput(boolean mustInput) {
    }

    public Object createEditor() {
        return null;
    }

    public void setEntityMetadata(EntityMetadata entityMeta) {
    }
}

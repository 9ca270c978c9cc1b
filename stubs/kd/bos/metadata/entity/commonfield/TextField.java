// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;

public class TextField {

    public TextField() {
    }

    public void setEditStyle(int value) {
    }

    public void setId(String fieldKey) {
    }

    public void setKey(String fieldKey) {
    }

    public void setMustInput(boolean flag) {
    }

    public Object createEditor() {
        return null;
    }

    public void setEntityMetadata(EntityMetadata entityMeta) {
    }

    public void setMaxLength(Object maxLenthInteger) {
    }
}

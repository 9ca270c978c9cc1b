// Stand-in, not the real class: only what this project calls, with plain defaults; isBizChanged tells whether a value was
// set on the object since it was created or loaded (DynamicObject.set), or what setBizChanged last said.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private boolean bizChanged;

    public void setBizChanged(Object ordinal, boolean changed) {
        bizChanged = changed;
    }

    public void setEntryPageSize(String key, int pageSize) {
    }

    public void setEntryRowCount(String key, int rowCount) {
    }

    public void setEntryStartRowIndex(String key, int startRowIndex) {
    }

    public boolean isBizChanged() {
        return bizChanged;
    }
}

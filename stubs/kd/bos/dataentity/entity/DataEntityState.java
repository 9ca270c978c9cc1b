// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {

    public void setBizChanged(Object ordinal, boolean flag) {
    }

    public void setEntryPageSize(String key, int pageSize) {
    }

    public void setEntryRowCount(String key, int rowCount) {
    }

    public void setEntryStartRowIndex(String key, int startRowIndex) {
    }

    public boolean isBizChanged() {
        return false;
    }
}

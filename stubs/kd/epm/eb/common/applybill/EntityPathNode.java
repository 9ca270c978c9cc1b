// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class EntityPathNode {

    public EntityPathNode() {
    }

    public EntityPathNode(Object object, Object object2) {
    }

    public boolean isInitNode() {
        return false;
    }

    public String getRefDimColumnKey() {
        return null;
    }

    public Object getPreNodeFocusRowId() {
        return null;
    }

    public void setNodeText(Object name) {
    }

    public void setPreNodeFocusRowId(long rowId) {
    }

    public Object getNodeText() {
        return null;
    }

    public String getNodeKey() {
        return null;
    }

    public void setNodeDataIndex(int value) {
    }

    public void setNodeIndex(int value) {
    }

    public boolean isOpenAll() {
        return false;
    }

    public void setRefDimColumnKey(String dimCol) {
    }

    public void setOpenAll(boolean isOpenAll) {
    }
}

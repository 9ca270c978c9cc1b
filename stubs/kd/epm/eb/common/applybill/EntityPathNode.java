// Stand-in, not the real class: only what this project calls, a plain data holder (a node of an entry's path: its key/id,
// text, data index and position).
package kd.epm.eb.common.applybill;

public class EntityPathNode implements java.io.Serializable {

    private String nodeKey;
    private Object nodeText;
    private String refDimColumnKey;
    private Object preNodeFocusRowId;
    private int nodeDataIndex;
    private int nodeIndex;
    private boolean openAll;

    public EntityPathNode() {
    }

    public EntityPathNode(Object object, Object object2) {
        this.nodeKey = object == null ? null : object.toString();
        this.nodeText = object2;
    }

    public boolean isInitNode() {
        return "0".equals(nodeKey);
    }

    public String getRefDimColumnKey() {
        return refDimColumnKey;
    }

    public Object getPreNodeFocusRowId() {
        return preNodeFocusRowId;
    }

    public void setNodeText(Object name) {
        this.nodeText = name;
    }

    public void setPreNodeFocusRowId(long rowId) {
        this.preNodeFocusRowId = rowId;
    }

    public Object getNodeText() {
        return nodeText;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeDataIndex(int value) {
        this.nodeDataIndex = value;
    }

    /** The index of the node's data in its node data (a stand-in accessor). */
    int getNodeDataIndex() {
        return nodeDataIndex;
    }

    public void setNodeIndex(int value) {
        this.nodeIndex = value;
    }

    public boolean isOpenAll() {
        return openAll;
    }

    public void setRefDimColumnKey(String dimCol) {
        this.refDimColumnKey = dimCol;
    }

    public void setOpenAll(boolean isOpenAll) {
        this.openAll = isOpenAll;
    }
}

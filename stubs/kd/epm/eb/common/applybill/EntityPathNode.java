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

    public EntityPathNode(Object nodeKey, Object nodeText) {
        this.nodeKey = nodeKey == null ? null : nodeKey.toString();
        this.nodeText = nodeText;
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

    public void setNodeDataIndex(int nodeDataIndex) {
        this.nodeDataIndex = nodeDataIndex;
    }

    /** The index of the node's data in its node data (a stand-in accessor). */
    int getNodeDataIndex() {
        return nodeDataIndex;
    }

    public void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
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

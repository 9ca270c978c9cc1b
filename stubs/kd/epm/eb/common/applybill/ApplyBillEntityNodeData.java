// Stand-in, not the real class: only what this project calls, a plain data holder: an entry's path nodes and their data; the
// current node is the last one added.
package kd.epm.eb.common.applybill;

import java.util.ArrayList;
import java.util.List;

public class ApplyBillEntityNodeData implements java.io.Serializable {

    private final List<ApplyBillEntityData> nodeEntityData = new ArrayList<>();
    private final List<EntityPathNode> nodes = new ArrayList<>();

    public ApplyBillEntityNodeData() {
    }

    public ApplyBillEntityData getCurrentNodeData() {
        EntityPathNode node = getCurrentNode();
        int index = node == null ? nodeEntityData.size() - 1 : node.getNodeDataIndex();
        return index >= 0 && index < nodeEntityData.size() ? nodeEntityData.get(index) : null;
    }

    public List<ApplyBillEntityData> getNodeEntityData() {
        return nodeEntityData;
    }

    public String getCurrentDimColumnKey() {
        EntityPathNode node = getCurrentNode();
        return node == null ? null : node.getRefDimColumnKey();
    }

    public List<EntityPathNode> getNodes() {
        return nodes;
    }

    public void addNodeData(ApplyBillEntityData newNodeData) {
        nodeEntityData.add(newNodeData);
    }

    public EntityPathNode getCurrentNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public void addNode(EntityPathNode pathNode) {
        nodes.add(pathNode);
    }

    public ApplyBillEntityData getNodeDataByKey(String nodeKey) {
        EntityPathNode node = getNodeByKey(nodeKey);
        return node == null || node.getNodeDataIndex() >= nodeEntityData.size() ? null : nodeEntityData.get(node.getNodeDataIndex());
    }

    public EntityPathNode getNodeByKey(String nodeKey) {
        return nodes.stream().filter(n -> java.util.Objects.equals(n.getNodeKey(), nodeKey)).findFirst().orElse(null);
    }

    public void removeNodeDataByKey(String nodeKey) {
        EntityPathNode node = getNodeByKey(nodeKey);
        if (node != null) {
            nodes.remove(node);
        }
    }
}

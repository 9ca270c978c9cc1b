// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;

public class ApplyBillEntityNodeData {

    public ApplyBillEntityNodeData() {
    }

    public ApplyBillEntityData getCurrentNodeData() {
        return null;
    }

    public List<ApplyBillEntityData> getNodeEntityData() {
        return null;
    }

    public String getCurrentDimColumnKey() {
        return null;
    }

    public List<EntityPathNode> getNodes() {
        return null;
    }

    public void addNodeData(ApplyBillEntityData newNodeData) {
    }

    public EntityPathNode getCurrentNode() {
        return null;
    }

    public void addNode(EntityPathNode pathNode) {
    }

    public ApplyBillEntityData getNodeDataByKey(String nodeKey) {
        return null;
    }

    public EntityPathNode getNodeByKey(String nodeKey) {
        return null;
    }

    public void removeNodeDataByKey(String nodeKey) {
    }
}

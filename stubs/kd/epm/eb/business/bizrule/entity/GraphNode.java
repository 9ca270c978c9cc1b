// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bizrule.entity;

public class GraphNode {

    public GraphNode() {
    }

    public GraphNode(long value, String string) {
    }

    public String getNodeNumber() {
        return null;
    }

    public Object getNodeName() {
        return null;
    }

    public Long getNodeId() {
        return null;
    }
}

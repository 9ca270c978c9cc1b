// Stand-in, not the real class: only what this project calls; a rule node of the rule graph (id, number, name), equal by id.
package kd.epm.eb.business.bizrule.entity;

public class GraphNode {

    private Long nodeId;
    private String nodeNumber;
    private String nodeName;

    public GraphNode() {
    }

    public GraphNode(long value, String number) {
        this.nodeId = value;
        this.nodeNumber = number;
        this.nodeName = number;
    }

    public GraphNode(long value, String number, String name) {
        this(value, number);
        this.nodeName = name;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public Object getNodeName() {
        return nodeName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphNode && java.util.Objects.equals(nodeId, ((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        return nodeNumber;
    }
}

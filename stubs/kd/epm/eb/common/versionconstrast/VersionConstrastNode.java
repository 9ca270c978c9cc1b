// Stand-in, not the real class: only what this project calls. A node of VersionConstrastCheckDto's tree: its children by
// member index, and on a leaf the cell's data and points (x column, y row); syncData keeps the data's id and sequences on
// the node (and drops the data when told to clear it), calcDiffRate sets each leaf's rate (difference / target value).
package kd.epm.eb.common.versionconstrast;

import java.awt.Point;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VersionConstrastNode {

    private Map<Long, VersionConstrastNode> childNode = new LinkedHashMap<>();
    private List<Point> points = new ArrayList<>();
    private VersionConstrastData data;
    private Long id;
    private int rowSeq;
    private int colSeq;

    public void syncData(boolean isClearData) {
        if (data != null) {
            id = data.getId();
            rowSeq = data.getRowSeq();
            colSeq = data.getColSeq();
            if (isClearData) {
                data = null;
            }
        }
    }

    public <D extends VersionConstrastSimpleData> D getData() {
        return (D) data;
    }

    public void setData(VersionConstrastData data) {
        this.data = data;
    }

    @com.alibaba.fastjson.annotation.JSONField(serialzeFeatures = com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString)
    public Map<Long, VersionConstrastNode> getChildNode() {
        return childNode;
    }

    public int getRowSeq() {
        return data != null ? data.getRowSeq() : rowSeq;
    }

    public void setRowSeq(int rowSeq) {
        this.rowSeq = rowSeq;
    }

    public int getColSeq() {
        return data != null ? data.getColSeq() : colSeq;
    }

    public void setColSeq(int colSeq) {
        this.colSeq = colSeq;
    }

    public List<Point> getPoints() {
        return points;
    }

    public Long getId() {
        return data != null ? data.getId() : id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void calcDiffRate() {
        if (data != null) {
            BigDecimal diff = number(data.getDiffValue());
            BigDecimal target = number(data.getTargetValue());
            data.setDifRate(diff == null || target == null || target.signum() == 0 ? null
                    : diff.divide(target.abs(), MathContext.DECIMAL64).toPlainString());
        }
        childNode.values().forEach(VersionConstrastNode::calcDiffRate);
    }

    private static BigDecimal number(String value) {
        try {
            return value == null || value.isEmpty() || "null".equals(value) ? null : new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The nodes below this one that have no children. */
    public void getLeafNodes(List leafNodes) {
        for (VersionConstrastNode child : childNode.values()) {
            if (child.childNode.isEmpty()) {
                leafNodes.add(child);
            } else {
                child.getLeafNodes(leafNodes);
            }
        }
    }

    /** The node below this one whose id is rowId. */
    public VersionConstrastNode indexOf(Long rowId) {
        for (VersionConstrastNode child : childNode.values()) {
            VersionConstrastNode found = rowId != null && rowId.equals(child.getId()) ? child : child.indexOf(rowId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Object getDimensions() {
        return null;
    }

    public List<Point> getPoints(Map memberMap) {
        return null;
    }

    public VersionConstrastNode getRoot() {
        return null;
    }
}

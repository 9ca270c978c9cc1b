// Stand-in, not the real class: only what this project calls, with plain defaults. Keeps its dimension, member, level, leaf flag and parent
// (the fifth argument), indent and group node type; its dimension map holds itself by its dimension (Serializable).
package kd.epm.eb.spread.template.spreadmanager;

/**
 * In this stub getUpperDimParent and getDrill always return null, setRefreshed only stores a flag
 * that nothing reads, and the fifth constructor argument must be a DiffCellDimMember or null, or
 * the cast throws ClassCastException.
 */
public class DiffCellDimMember implements java.io.Serializable {

    private String dimNumber;
    private String memNumber;
    private Object level;
    private boolean leaf;
    private DiffCellDimMember parent;
    private Integer ti;
    private int groupNodeType;
    private boolean refreshed;

    public DiffCellDimMember() {
    }

    public DiffCellDimMember(Object dimNumber, Object number, Object level, Object leaf, Object parent) {
        this.dimNumber = dimNumber == null ? null : dimNumber.toString();
        this.memNumber = number == null ? null : number.toString();
        this.level = level;
        this.leaf = Boolean.TRUE.equals(leaf);
        this.parent = (DiffCellDimMember) parent;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemNumber() {
        return memNumber;
    }

    public DiffCellDimMember getUpperDimParent() {
        return null;
    }

    public boolean isIsleaf() {
        return leaf;
    }

    public DiffCellDimMember getParent() {
        return parent;
    }

    public void setRefreshed(boolean refreshedWithData) {
        refreshed = refreshedWithData;
    }

    public java.util.Map<String, kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember> getDimMap() {
        java.util.Map<String, DiffCellDimMember> dimMap = new java.util.HashMap<>();
        dimMap.put(dimNumber, this);
        return dimMap;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setMemNumber(String memNumber) {
        this.memNumber = memNumber;
    }

    public void setTi(Object textIndent) {
        ti = textIndent == null ? null : ((Number) textIndent).intValue();
    }

    public void setGroupNodeType(Object nodeType) {
        groupNodeType = nodeType == null ? 0 : ((Number) nodeType).intValue();
    }

    public int getGroupNodeType() {
        return groupNodeType;
    }

    public Object getDrill() {
        return null;
    }

    public Integer getTi() {
        return ti;
    }
}

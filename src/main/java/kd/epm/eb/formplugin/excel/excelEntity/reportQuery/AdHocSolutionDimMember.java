/*
 * Carries one dimension entry of an ad-hoc solution: its own id, the solution's id, an int type,
 * the dimension id and index, and the member. The Object fields are stored as passed.
 */
package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

public class AdHocSolutionDimMember {

    private long id;

    private long solutionId;

    private int type;

    private Object dimensionId;

    private Object dimensionIndex;

    private Object member;

    public AdHocSolutionDimMember() {
    }

    /**
     * Both id setters take a parameter named templateId but write id and solutionId respectively;
     * unset, they read 0.
     */
    public void setId(long templateId) {
        this.id = templateId;
    }

    public void setSolutionId(long templateId) {
        this.solutionId = templateId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDimensionId(Object id) {
        this.dimensionId = id;
    }

    public void setDimensionIndex(Object dimensionIndex) {
        this.dimensionIndex = dimensionIndex;
    }

    public void setMember(Object member) {
        this.member = member;
    }

    public long getId() {
        return id;
    }

    public long getSolutionId() {
        return solutionId;
    }

    public int getType() {
        return type;
    }

    public Object getDimensionId() {
        return dimensionId;
    }

    public Object getDimensionIndex() {
        return dimensionIndex;
    }

    public Object getMember() {
        return member;
    }
}

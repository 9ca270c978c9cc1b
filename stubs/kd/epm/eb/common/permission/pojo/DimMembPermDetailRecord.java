// Stand-in, not the real class: only what this project calls; one member (or property value) of a permission row:
// main record id, entry id, member id, view id, permission value, row seq, member or not, dimension index.
package kd.epm.eb.common.permission.pojo;

public class DimMembPermDetailRecord implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Object mainId;
    private long entryId;
    private Long memberId;
    private Long viewId;
    private byte permVal;
    private int seq;
    private boolean member;
    private int dimIndex;

    public DimMembPermDetailRecord() {
    }

    public DimMembPermDetailRecord(Object id, long entryId, Object memberId, Long viewId, byte divNum, int seq, boolean isMember, int value) {
        this.mainId = id;
        this.entryId = entryId;
        this.memberId = memberId == null ? null : Long.valueOf(memberId.toString());
        this.viewId = viewId;
        this.permVal = divNum;
        this.seq = seq;
        this.member = isMember;
        this.dimIndex = value;
    }

    public boolean isMember() {
        return member;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public int getSeq() {
        return seq;
    }

    public int getDimIndex() {
        return dimIndex;
    }

    public void setPermVal(byte value) {
        this.permVal = value;
    }

    public void setSeq(Object count) {
        this.seq = ((Number) count).intValue();
    }
}

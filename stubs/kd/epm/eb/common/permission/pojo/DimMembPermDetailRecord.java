// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

public class DimMembPermDetailRecord {

    public DimMembPermDetailRecord() {
    }

    public DimMembPermDetailRecord(Object id, long entryId, Object object, Long viewId, byte divNum, int seq, boolean flag, int value) {
    }

    public boolean isMember() {
        return false;
    }

    public Long getMemberId() {
        return null;
    }

    public Long getViewId() {
        return null;
    }

    public byte getPermVal() {
        return 0;
    }

    public int getSeq() {
        return 0;
    }

    public void setPermVal(byte value) {
    }

    public void setSeq(Object count) {
    }
}

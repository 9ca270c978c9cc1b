// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.cube.dimension.entitys;

public class MemberInfo {

    public String getLongnumber() {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    public long getId() {
        return 0L;
    }

    public String getNumber() {
        return null;
    }

    public void setSeq(int selectIndex) {
    }

    public int getSeq() {
        return 0;
    }

    public String getMembersource() {
        return null;
    }

    public String getName() {
        return null;
    }

    public long getParentId() {
        return 0L;
    }
}

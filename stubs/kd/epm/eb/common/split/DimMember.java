// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.split;

public class DimMember {

    public DimMember() {
    }

    public DimMember(Object membId, Object number, Object longNumber, Object leaf) {
    }

    public String getNumber() {
        return null;
    }

    public Long getMembId() {
        return null;
    }

    public Object getLongNumber() {
        return null;
    }

    public boolean isLeaf() {
        return false;
    }

    public DimMember cloneObj() {
        return null;
    }
}

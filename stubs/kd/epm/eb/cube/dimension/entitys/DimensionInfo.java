// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.cube.dimension.entitys;

public class DimensionInfo {

    public String getNumber() {
        return null;
    }

    public String getMembermodel() {
        return null;
    }

    public long getId() {
        return 0L;
    }

    public boolean isSysDimension() {
        return false;
    }

    public String getName() {
        return null;
    }

    public String getShortNumber() {
        return null;
    }
}

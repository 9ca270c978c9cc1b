// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.cube.dimension.entitys;

import java.util.List;

public class ModelInfo {

    public long getId() {
        return 0L;
    }

    public List<String> getPeriodStatus() {
        return null;
    }

    public boolean isEb() {
        return false;
    }

    public boolean isBgmd() {
        return false;
    }

    public String getNumber() {
        return null;
    }
}

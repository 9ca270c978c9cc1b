// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.List;

public class DimRelationEntry {

    public Long getPropertyId() {
        return null;
    }

    public Long getDimensionId() {
        return null;
    }

    public String getDimNumber() {
        return null;
    }

    public List<Long> getViewIds() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.multidimrelation.dto;

import java.util.List;
import java.util.Map;

public class MultiDimRelationScheme {

    public List<MultiDimRelationItem> getDimRelationItems() {
        return null;
    }

    public Map getDimNumberIdMap() {
        return null;
    }
}

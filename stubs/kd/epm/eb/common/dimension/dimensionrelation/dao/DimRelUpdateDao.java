// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.List;

public class DimRelUpdateDao {

    public static DimRelUpdateDao getInstance() {
        return new DimRelUpdateDao();
    }

    public void updateRel(Long modelId, List relations) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import kd.bos.dataentity.entity.DynamicObject;

public class DimRelDao {

    public static DimRelDao getInstance() {
        return new DimRelDao();
    }

    public void updateVersion(Long modelId, Long relationId) {
    }

    public DynamicObject getRelationById(Long modelId, Long pkId) {
        return null;
    }

    public void deleteRelation(Long nodeId) {
    }
}

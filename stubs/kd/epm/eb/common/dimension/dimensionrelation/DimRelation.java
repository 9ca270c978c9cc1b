// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.List;
import java.util.Map;

public class DimRelation {

    public DimRelation() {
    }

    public DimRelation(Long modelId, Object doc) {
    }

    public Map<String, DimRelationEntry> getDimMap() {
        return null;
    }

    public Long getRelationId() {
        return null;
    }

    public void setBizModel(List businessmodels) {
    }

    public Object getAffectRange() {
        return null;
    }

    public List<Long> getBizModel() {
        return null;
    }
}

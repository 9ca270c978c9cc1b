// Stand-in, not the real class: only what this project calls; a relation scheme read from its record
// (epm_dimensionrelation): id, affect range and its dimensions by column key dimension1, dimension2, ... (the rows of
// its entry that have a dimension, with their views and property, 0 for none), and the business models set on it.
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class DimRelation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long relationId;
    private Object affectRange;
    private final Map<String, DimRelationEntry> dimMap = new LinkedHashMap<>();
    private List<Long> bizModel;

    public DimRelation() {
    }

    public DimRelation(Long modelId, Object doc) {
        DynamicObject scheme = (DynamicObject) doc;
        this.relationId = scheme.getLong("id");
        this.affectRange = scheme.get("affectrange");
        int i = 0;
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            i++;
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            DynamicObject property = row.getDynamicObject("dimproperty");
            DimRelationEntry entry = new DimRelationEntry(dimension.getLong("id"), dimension.getString("number"), property == null ? 0L : property.getLong("id"));
            for (DynamicObject view : row.getDynamicObjectCollection("dimviews")) {
                entry.getViewIds().add(view.getLong("fbasedataid_id"));
            }
            dimMap.put("dimension" + i, entry);
        }
    }

    public Map<String, DimRelationEntry> getDimMap() {
        return dimMap;
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setBizModel(List businessmodels) {
        this.bizModel = businessmodels;
    }

    public Object getAffectRange() {
        return affectRange;
    }

    public List<Long> getBizModel() {
        return bizModel;
    }
}

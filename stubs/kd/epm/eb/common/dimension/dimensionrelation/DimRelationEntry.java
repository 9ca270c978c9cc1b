// Stand-in, not the real class: only what this project calls; a dimension of a relation scheme: its id and number, the
// views chosen for it and its custom property (if any).
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.List;

public class DimRelationEntry implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private String dimNumber;
    private Long propertyId;
    private final List<Long> viewIds = new ArrayList<>();

    public DimRelationEntry() {
    }

    DimRelationEntry(Long dimensionId, String dimNumber, Long propertyId) {
        this.dimensionId = dimensionId;
        this.dimNumber = dimNumber;
        this.propertyId = propertyId;
    }

    public Long getPropertyId() {
        return propertyId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public List<Long> getViewIds() {
        return viewIds;
    }
}

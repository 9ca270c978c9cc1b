// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.model;

import java.util.List;

public class ValueFieldConfigDto {

    public ValueFieldConfigDto() {
    }

    public List<DimensionDto> getDims() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setKey(Object object) {
    }

    public void setDims(List list) {
    }

    public void setName(Object memName) {
    }

    public void addDim(DimensionDto dimensionDto) {
    }
}

// Stand-in, not the real class: only what this project calls; a plain data holder.
package kd.epm.eb.business.qinganalysis.model;

import java.util.List;

public class ValueFieldConfigDto {

    private List<DimensionDto> dims = new java.util.ArrayList<>();

    private String key;

    private String name;

    public ValueFieldConfigDto() {
    }

    public List<DimensionDto> getDims() {
        return dims;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setKey(String object) {
        this.key = object;
    }

    public void setDims(List<DimensionDto> list) {
        this.dims = list;
    }

    public void setName(String memName) {
        this.name = memName;
    }

    public void addDim(DimensionDto dimensionDto) {
        this.dims.add(dimensionDto);
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.model;

import java.util.List;

public class DimensionDto {

    public DimensionDto() {
    }

    public List<DimMemberDto> getMembers() {
        return null;
    }

    public void setDimNumber(Object number) {
    }

    public void setMembers(Object list) {
    }

    public Object getDimNumber() {
        return null;
    }
}

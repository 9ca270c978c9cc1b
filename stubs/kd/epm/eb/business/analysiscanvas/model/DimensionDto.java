// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.Collection;
import java.util.List;

public class DimensionDto {

    public DimensionDto() {
    }

    public List<MemberModel> getMembers() {
        return null;
    }

    public String getDim() {
        return null;
    }

    public void setDim(Object number) {
    }

    public void setMembers(List members) {
    }
}

// Stand-in, not the real class: only what this project calls; a plain data holder.
package kd.epm.eb.business.qinganalysis.model;

import java.util.List;

public class DimensionDto {

    private List<DimMemberDto> members = new java.util.ArrayList<>();

    private String dimNumber;

    public DimensionDto() {
    }

    public List<DimMemberDto> getMembers() {
        return members;
    }

    public void setDimNumber(String number) {
        this.dimNumber = number;
    }

    public void setMembers(List<DimMemberDto> list) {
        this.members = list;
    }

    public String getDimNumber() {
        return dimNumber;
    }
}

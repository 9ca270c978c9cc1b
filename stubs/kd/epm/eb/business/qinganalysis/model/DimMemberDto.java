// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.model;

public class DimMemberDto {

    public DimMemberDto() {
    }

    public String getName() {
        return null;
    }

    public String getScope() {
        return null;
    }

    public void setScope(Object object) {
    }

    public void setName(Object name) {
    }

    public void setNumber(Object memNumber) {
    }

    public Object getId() {
        return null;
    }

    public Object getNumber() {
        return null;
    }

    public void setId(Object memId) {
    }
}

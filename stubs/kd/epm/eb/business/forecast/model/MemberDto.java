// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.model;

public class MemberDto {

    public MemberDto() {
    }

    public void setNumber(Object number) {
    }

    public void setName(Object name) {
    }

    public void setId(Object object) {
    }

    public Object getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public void setScope(Object string) {
    }

    public String getScope() {
        return null;
    }

    public String getName() {
        return null;
    }
}

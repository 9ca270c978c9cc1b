// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.central;

public class OrgMemberDto {

    public OrgMemberDto(Object k) {
    }

    public OrgMemberDto() {
    }

    public OrgMemberDto(Object id, Object number, Object name, String string, Long viewId) {
    }

    public Object getType() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public void setId(Object longValue) {
    }

    public void setName(Object string) {
    }

    public void setNumber(Object string) {
    }

    public void setType(String string) {
    }

    public Object getName() {
        return null;
    }

    public Object getNumber() {
        return null;
    }

    public Object getViewId() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

public class MapValue {

    public MapValue() {
    }

    public void setValue(int value) {
    }

    public void setMemberName(Object string) {
    }

    public void setMember(MemberModel member) {
    }

    public MemberModel getMember() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setName(Object string) {
    }
}

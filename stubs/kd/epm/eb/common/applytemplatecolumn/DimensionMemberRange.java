// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class DimensionMemberRange {

    public DimensionMemberRange() {
    }

    public String getNumber() {
        return null;
    }

    public String getScope() {
        return null;
    }

    public void setId(Object object) {
    }

    public void setScope(Object string) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setPid(Object string) {
    }

    public void setVar(Object object) {
    }

    public boolean isVar() {
        return false;
    }

    public String getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getPid() {
        return null;
    }
}

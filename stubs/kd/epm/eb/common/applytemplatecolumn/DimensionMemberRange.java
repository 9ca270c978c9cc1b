// Stand-in, not the real class: only what this project calls; a member range of a dimension column (member id, number,
// name, parent id, scope), keeping what is set.
package kd.epm.eb.common.applytemplatecolumn;

public class DimensionMemberRange {

    private String id;
    private String scope;
    private String number;
    private String name;
    private String pid;
    private boolean var;

    public DimensionMemberRange() {
    }

    public String getNumber() {
        return number;
    }

    public String getScope() {
        return scope;
    }

    public void setId(Object object) {
        id = object == null ? null : object.toString();
    }

    public void setScope(Object string) {
        scope = string == null ? null : string.toString();
    }

    public void setNumber(Object string) {
        number = string == null ? null : string.toString();
    }

    public void setName(Object string) {
        name = string == null ? null : string.toString();
    }

    public void setPid(Object string) {
        pid = string == null ? null : string.toString();
    }

    public void setVar(Object object) {
        var = Boolean.TRUE.equals(object) || "true".equals(String.valueOf(object));
    }

    public boolean isVar() {
        return var;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPid() {
        return pid;
    }
}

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

    public void setId(Object memberId) {
        id = memberId == null ? null : memberId.toString();
    }

    public void setScope(Object rangeScope) {
        scope = rangeScope == null ? null : rangeScope.toString();
    }

    public void setNumber(Object memberNumber) {
        number = memberNumber == null ? null : memberNumber.toString();
    }

    public void setName(Object memberName) {
        name = memberName == null ? null : memberName.toString();
    }

    public void setPid(Object parentId) {
        pid = parentId == null ? null : parentId.toString();
    }

    public void setVar(Object isVar) {
        var = Boolean.TRUE.equals(isVar) || "true".equals(String.valueOf(isVar));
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

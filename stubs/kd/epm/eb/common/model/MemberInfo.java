// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

public class MemberInfo {

    public MemberInfo() {
    }

    public MemberInfo(Object name, Object number, Object id, Object dimName, Object dimId) {
    }

    public String getName() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object getDimName() {
        return null;
    }

    public Object getDimId() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}

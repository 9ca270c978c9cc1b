// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2.vo;

public class ExprPanel {

    public Object getType() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public String getShowString() {
        return null;
    }

    public Object getMemberKey() {
        return null;
    }

    public Object getDimMemberInfo() {
        return null;
    }
}

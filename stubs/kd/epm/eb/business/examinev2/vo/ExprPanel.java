// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2.vo;

public class ExprPanel {

    public Object getType() {
        return null;
    }

    public String getValue() {
        return null;
    }

    public String getShowString() {
        return null;
    }

    public String getMemberKey() {
        return null;
    }

    public java.util.Map<String, String> getDimMemberInfo() {
        return null;
    }
}

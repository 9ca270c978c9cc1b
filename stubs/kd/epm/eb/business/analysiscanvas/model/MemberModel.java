// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

public class MemberModel {

    public MemberModel() {
    }

    public void setScope(Object scope) {
    }

    public String getNum() {
        return null;
    }

    public void setNum(Object num) {
    }

    public Integer getScope() {
        return null;
    }
}

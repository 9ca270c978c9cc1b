// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate;

public class TempDimConfig {

    public TempDimConfig() {
    }

    public String getDimensionId() {
        return null;
    }

    public Object getPanel() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public void setFlag(Object dimName) {
    }

    public void setPanel(Object value) {
    }

    public void setDimensionId(Object object) {
    }

    public void setVar(boolean flag) {
    }

    public String getDimensionNumber() {
        return null;
    }

    public String getMemberId() {
        return null;
    }

    public void setSign(Object memberTreemodelByNumber) {
    }

    public void setDimensionNumber(Object number) {
    }

    public void setKey(Object object) {
    }

    public String getName() {
        return null;
    }

    public void setMemberNumber(Object memNum) {
    }

    public void setName(Object memName) {
    }

    public void setMemberId(Object string) {
    }

    public void setVar(Boolean isVar) {
    }

    public Object getFlag() {
        return null;
    }
}

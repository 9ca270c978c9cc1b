// Stand-in, not the real class: only what this project calls; a dimension setting of an apply template's dimension area
// (panel, dimension, member, variable flag, ...), keeping what is set; the template's cachedata_tag is a JSON list of them.
package kd.epm.eb.common.applyTemplate;

public class TempDimConfig {

    private String dimensionId;
    private Object panel;
    private String key;
    private Object flag;
    private boolean var;
    private String dimensionNumber;
    private String memberId;
    private Object sign;
    private String name;
    private String memberNumber;

    public TempDimConfig() {
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public Object getPanel() {
        return panel;
    }

    public String getKey() {
        return key;
    }

    public void setFlag(Object dimName) {
        flag = dimName;
    }

    public void setPanel(Object value) {
        panel = value;
    }

    public void setDimensionId(Object dimId) {
        dimensionId = dimId == null ? null : dimId.toString();
    }

    public void setVar(boolean isVar) {
        var = isVar;
    }

    public boolean isVar() {
        return var;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setSign(Object memberTreemodelByNumber) {
        sign = memberTreemodelByNumber;
    }

    public Object getSign() {
        return sign;
    }

    public void setDimensionNumber(Object number) {
        dimensionNumber = number == null ? null : number.toString();
    }

    public void setKey(Object configKey) {
        key = configKey == null ? null : configKey.toString();
    }

    public String getName() {
        return name;
    }

    public void setMemberNumber(Object memNum) {
        memberNumber = memNum == null ? null : memNum.toString();
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setName(Object memName) {
        name = memName == null ? null : memName.toString();
    }

    public void setMemberId(Object memId) {
        memberId = memId == null ? null : memId.toString();
    }

    public void setVar(Boolean isVar) {
        var = Boolean.TRUE.equals(isVar);
    }

    public Object getFlag() {
        return flag;
    }
}

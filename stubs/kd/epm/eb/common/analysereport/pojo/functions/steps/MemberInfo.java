// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

public class MemberInfo {

    public MemberInfo() {
    }

    public MemberInfo(String numb, String range) {
    }

    public String getRangeVal() {
        return null;
    }

    public Object getMembNum() {
        return null;
    }

    public int getChildLevel() {
        return 0;
    }

    public void setChildLevel(int childLevel) {
    }
}

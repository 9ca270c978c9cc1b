// Stand-in, not the real class: only what this project calls; it keeps the member number, the range value and the child
// level (public fields, so that JSON writes and reads them).
package kd.epm.eb.common.analysereport.pojo.functions.steps;

public class MemberInfo implements java.io.Serializable {

    public String membNum;
    public String rangeVal;
    public int childLevel;

    public MemberInfo() {
    }

    public MemberInfo(String numb, String range) {
        this.membNum = numb;
        this.rangeVal = range;
    }

    public String getRangeVal() {
        return rangeVal;
    }

    public Object getMembNum() {
        return membNum;
    }

    public int getChildLevel() {
        return childLevel;
    }

    public void setChildLevel(int childLevel) {
        this.childLevel = childLevel;
    }
}

// Stand-in, not the real class: only what this project calls; keeps the clicked cells: member json, position, value.
package kd.epm.eb.common.adjrecord;

import java.util.List;
import kd.epm.eb.common.ebcommon.common.Tuple;

/**
 * Keeps three parallel lists that addMember fills together. Since each setter can replace one list
 * alone, getDataByIdx reads a position or value only where its list is long enough, and gives null
 * otherwise.
 */
public class AdjustRecordParam implements java.io.Serializable {

    private List<String> dimMembers = new java.util.ArrayList<>();

    private List<String> memberPos = new java.util.ArrayList<>();

    private List<Object> values = new java.util.ArrayList<>();

    public AdjustRecordParam() {
    }

    public java.util.List<String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public List<String> getMemberPos() {
        return memberPos;
    }

    public void setMemberPos(List<String> memberPos) {
        this.memberPos = memberPos;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public Tuple<String, String, Object> getDataByIdx(int i) {
        return new Tuple<>(dimMembers.get(i), i < memberPos.size() ? memberPos.get(i) : null, i < values.size() ? values.get(i) : null);
    }

    /** The cell of this member json; a member not clicked gives no position and no value. */
    public Tuple<String, String, Object> getDataByMember(Object string) {
        int i = dimMembers.indexOf(string);
        return i < 0 ? new Tuple<>((String) string, null, null) : getDataByIdx(i);
    }

    public int size() {
        return dimMembers.size();
    }

    public void addMember(String jsonKey, String posStr, Object v) {
        dimMembers.add(jsonKey);
        memberPos.add(posStr);
        values.add(v);
    }

    public void addMember(String jsonKey, String posStr) {
        addMember(jsonKey, posStr, null);
    }
}

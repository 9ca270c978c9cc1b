// Stand-in, not the real class: a cell's members (dimension number → member number) and value; getMeta gives the members
// in the order of the dimensions given. Other members keep plain defaults.
package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BGCell {

    private Map<String, String> memberMap;
    private Object value;

    public BGCell() {
    }

    public BGCell(HashMap members) {
        memberMap = members;
    }

    public BGCell(Map memberMap, Object money) {
        this.memberMap = memberMap;
        value = money;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map memberMap) {
        this.memberMap = memberMap;
    }

    public void setValue(Object newValue) {
        value = newValue;
    }

    public Object getValue() {
        return value;
    }

    public void setUpdateTime(Object updateTime) {
    }

    public String getKey2(List dimensions) {
        return null;
    }

    public long getUpdateTime() {
        return 0L;
    }

    public String getKey(List dimNumbers) {
        return null;
    }

    public Object getMeta(String[] dimensionNum) {
        return java.util.Arrays.stream(dimensionNum).map(memberMap::get).toArray(String[]::new);
    }
}

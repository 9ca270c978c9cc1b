// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BGCell {

    public BGCell() {
    }

    public BGCell(HashMap hashMap) {
    }

    public BGCell(Map memberMap, Object money) {
    }

    public Map<String, String> getMemberMap() {
        return null;
    }

    public void setMemberMap(Map memberMap) {
    }

    public void setValue(Object bigDecimal) {
    }

    public Object getValue() {
        return null;
    }

    public void setUpdateTime(Object object) {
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
        return null;
    }
}

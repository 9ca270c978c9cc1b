// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.adjrecord;

import java.util.List;
import kd.epm.eb.common.ebcommon.common.Tuple;

public class AdjustRecordParam {

    public AdjustRecordParam() {
    }

    public java.util.List<String> getDimMembers() {
        return null;
    }

    public List<String> getMemberPos() {
        return null;
    }

    public Tuple<String, String, Object> getDataByIdx(int i) {
        return null;
    }

    public Tuple<String, String, Object> getDataByMember(Object string) {
        return null;
    }

    public int size() {
        return 0;
    }

    public void addMember(String jsonKey, String posStr, Object v) {
    }

    public void addMember(String jsonKey, String posStr) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.bo;

import java.util.List;
import java.util.Map;

public class ExamineCheckMemGroup {

    public List<String[]> getMemberKeys() {
        return null;
    }

    public Map<String, Integer> getDimIndex() {
        return null;
    }

    public String[] getDimNums() {
        return null;
    }
}

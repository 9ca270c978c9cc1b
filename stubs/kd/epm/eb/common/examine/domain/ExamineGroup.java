// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.domain;

import java.util.Map;

public class ExamineGroup {

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Map getDimMemberRangeInfo() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Map getDimMemberRangeMap() {
        return null;
    }

    public Object getBizModelId() {
        return null;
    }

    public Object getParentId() {
        return null;
    }
}

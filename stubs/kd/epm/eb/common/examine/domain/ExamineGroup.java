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

    public Map<String, java.util.List<kd.epm.eb.common.dao.formula.MemberCondition>> getDimMemberRangeInfo() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public Map<String, java.util.Set<String>> getDimMemberRangeMap() {
        return null;
    }

    public Object getBizModelId() {
        return null;
    }

    public Object getParentId() {
        return null;
    }
}

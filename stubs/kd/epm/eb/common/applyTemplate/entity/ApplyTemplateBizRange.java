// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity;

import java.util.List;
import java.util.Map;

public class ApplyTemplateBizRange {

    public Map<String, List<Long>> getMembers() {
        return null;
    }

    public String getBudgetSumFieldKey() {
        return null;
    }

    public List<String> getBizPlanKeys() {
        return null;
    }
}

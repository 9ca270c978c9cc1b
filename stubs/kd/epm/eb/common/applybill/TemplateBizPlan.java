// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;
import java.util.Set;

public class TemplateBizPlan {

    public List<TemplateBizPlan.BizPlan> getBizPlans() {
        return null;
    }

    public Object getTemplateId() {
        return null;
    }

    public static class BizPlan {

        public String getTabkey() {
            return null;
        }

        public String getTabName() {
            return null;
        }

        public Set<String> getFields() {
            return null;
        }
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.control;

import java.util.Map;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

public class ConditionUtils {

    public static ConditionUtils get() {
        return null;
    }

    public boolean run(Object filter, ConditionUtils.QFilterEvaluator evaluator) {
        return false;
    }

    public FilterBuilder getFilterBuilder(String formId, FilterCondition filterCondition) {
        return null;
    }

    public static class QFilterEvaluator {

        public QFilterEvaluator() {
        }

        public void setValues(Map propMap) {
        }
    }
}

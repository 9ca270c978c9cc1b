package kd.epm.eb.formplugin.analysereport.function;

import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * A step page that edits a judge condition: it limits what the left-hand and the right-hand
 * value of a condition row may be chosen from.
 */
public interface ConditionPluginHandler {

    void addLeftValQFilters(List<QFilter> qFilters);

    void addRightValQFilters(List<QFilter> qFilters);
}

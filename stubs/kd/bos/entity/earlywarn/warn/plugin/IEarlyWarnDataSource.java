// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * Here every method has a default that gives null, whereas the platform's interface leaves these
 * methods for each data source to implement.
 */
public interface IEarlyWarnDataSource {

    default List<QFilter> buildFilter(String entityNumber, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    default DynamicObjectCollection getData(String entityNumber, List<QFilter> qFilterList, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    default List<Map<String, Object>> getCommonFilterColumns(String entityNumber) {
        return null;
    }

    default TreeNode getSingleMessageFieldTree(String entityNumber) {
        return null;
    }

    default TreeNode getMergeMessageFieldTree(String entityNumber) {
        return null;
    }
}

package kd.epm.eb.formplugin.dimension.utils;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 是否已经被申报模板引用
 */
public class CheckApplyUtils {

    /**
     * One shared instance. The class keeps no state, so all callers may use it.
     */
    private static final CheckApplyUtils INSTANCE = new CheckApplyUtils();

    public static CheckApplyUtils get() {
        return INSTANCE;
    }


    /**
     * True when an apply template of this model on one of the given datasets is assigned to one of the
     * members (an eb_templateorg row of that template with the member as its org). Without datasets
     * there is no template to match, so the answer is false.
     */
    public boolean checkApplyTemplate(Long modelId, Long dimensionId, Set datasetIds, Object[] destIdsAry) {
        // Each missing input answers false before any query is made. This includes having no
        // members to check.
        if (IDUtils.isNull(modelId) || datasetIds == null || datasetIds.isEmpty() || destIdsAry == null || destIdsAry.length == 0) {
            return false;
        }
        QFilter templateFilter = new QFilter("model", "=", modelId);
        templateFilter.and("dataset", "in", datasetIds);
        Set<Object> templateIds = new java.util.HashSet<>(QueryServiceHelper.queryPrimaryKeys("eb_applytemplate", templateFilter.toArray(), null, -1));
        // Without a template the org query is skipped, so it never runs with an empty "in" list.
        if (templateIds.isEmpty()) {
            return false;
        }
        QFilter orgFilter = new QFilter("applytemplate", "in", templateIds);
        orgFilter.and("org", "in", destIdsAry);
        // Only existence matters; the first matching template-org row is enough.
        return QueryServiceHelper.exists("eb_templateorg", orgFilter.toArray());
    }
}

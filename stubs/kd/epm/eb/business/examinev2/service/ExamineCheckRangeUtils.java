// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2.service;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.examine.request.ReportCheckRange;

public class ExamineCheckRangeUtils {

    public static List<ReportCheckRange> parseRptExamineScope(Long periodId, Long dataTypeId, Long versionId, Long entityViewId, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Object entityId, Object id, Map varValues, Object templateModel, Object spreadManager) {
        return null;
    }
}

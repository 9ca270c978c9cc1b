// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class ReportDimFilterUtils {

    public static void resolveFilterMember(List filterMemberList, MemberPropCache memberPropCache, IModelCacheHelper modelCacheHelper, List filterMemberNumberList, Long bizModel, Object currentEntityNumber) {
    }

    public static Map<String, Set<Integer>> handleDynamicReportProcessFilterHidden(Object spreadManager, List filterMemberList, Object spreadContainer, Object currentEntityNumber, Object filterDims) {
        return null;
    }

    public static boolean floatRowNeedHidden(MultiAreaSetting.FloatInfo floatInfo, List templateFilter, ITemplateModel templateModel, Object processId, Object processType, IEbSpreadManager spreadManager, Object areaRangeStart) {
        return false;
    }

    public static Set<String> getFilterMember(List filterMemberMap, MemberPropCache memberPropCache, Object modelCacheHelper, String dimNumber, Object busModelid, Object currentEntityNumber) {
        return null;
    }

    public static void handleFixReportProcessFilterHidden(MultiAreaManager multiAreaManager, List filterMemberNumberList, String areaOverLap, Object dimemsionViews, int value, Set rowHidden, Set colHidden) {
    }

    public static List<MemberCondition> getDefaultFilterEntity(Object modelCacheHelper, Object currentEntityNumber, Object templateModel, Object orgViewId) {
        return null;
    }

    public static Set<Long> getFilterId(Long viewId, String dimNumber, Map defaultDimMember, Object templateModel, Object spreadManager, Object taskProcessId, Object processType) {
        return null;
    }

    public static Map<String, List<MemberCondition>> getDefaultFilter(Object filterMemberStr, Object modelCacheHelper, Object number, Object templateModel, Object pageCache, Object processId, Object entityViewId) {
        return null;
    }
}

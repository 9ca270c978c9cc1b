// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class ShowBizRuleUtils {

    public static Object getReportShowBizRuleBo(Map dimensions, Long modelId, Object object) {
        return null;
    }

    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        return null;
    }

    public static boolean leafBoolean(Map cellDimNumberToMemberNumberPair, IModelCacheHelper modelCacheHelper, Long busModelByDataSet) {
        return false;
    }

    public static boolean containVirtualMemberBoolean(Map cellDimNumberToMemberNumberPair, IModelCacheHelper modelCacheHelper) {
        return false;
    }

    public static boolean hasRelationBoolean(Map cellDimNumberToMemberNumberPair, Map leftMembers, boolean cellIsLeaf, Object leafFeature) {
        return false;
    }

    public static ReportShowBizRuleBo createReportShowBizRuleBo(long modelIdLong, Long templateId, Map cellDimNumberToMemberNumberPair, RuleDto ruleDto, AnalysisContext analysisContext) {
        return null;
    }
}

package kd.epm.eb.formplugin.rulemanage;

import com.google.common.graph.MutableGraph;
import java.util.List;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

public class RelationGraphService {

    public static void openRelationGraphByRuleInstanceIdLong(Object view, Long ruleInstanceIdLong) {
    }

    public static void openRelationGraphByRuleInstanceDetailIdLong(Object view, Long ruleInstanceIdDetailLong) {
    }

    public static void openRelationGraphByRuleIdLong(Object view, Object id) {
    }

    public static void openRelationGraphByReportShowBizRuleBo(Object view, ReportShowBizRuleBo reportShowBizRuleBo, Long modelId) {
    }

    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
    }

    public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Object longValue) {
        return null;
    }

    public static void clearReportProcessPojoListFromCache(Object longValue) {
    }

    public static RelationGraphDataPojo getRelationGraphDataPojo(MutableGraph graph) {
        return null;
    }
}

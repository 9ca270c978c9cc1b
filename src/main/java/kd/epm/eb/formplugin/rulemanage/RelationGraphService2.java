package kd.epm.eb.formplugin.rulemanage;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;

public class RelationGraphService2 {

    public static List<ReportProcessPojo> getExamineLinkReportProcessPojoList(ReportOrTaskPojo reportOrTaskPojo, Object dimMemberInfo, Long templateId) {
        return null;
    }

    public static List<ReportProcessPojo> getMatchedReportProcessPojoListNew(ReportOrTaskPojo reportOrTaskPojo, Map dimensionAndMemberNumberMap, List reportTemplates) {
        return null;
    }
}

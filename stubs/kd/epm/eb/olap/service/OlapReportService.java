// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; reportQuery
// gives the cells of each request's member combinations from the OLAP stand-in (OlapCommService.queryList; no rules are run).
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

public class OlapReportService {

    public static OlapReportService getInstance() {
        return new OlapReportService();
    }

    public void reportSave(RuleTemplateInfo ruleTemplateInfo, List saveRequestList) {
    }

    public List<BGCell> reportQuery(Long templateId, List queryRequests) {
        List<BGCell> cells = new java.util.ArrayList<>();
        for (Object request : queryRequests) {
            cells.addAll(OlapCommService.getInstance().queryList((kd.epm.eb.olap.service.request.QueryRequest) request));
        }
        return cells;
    }

    public void checkBindRuleToTemplate(Long bizModelId) {
    }

    public List<BGCell> reportQuery(Set bizRules, List queryRequests) {
        return reportQuery(0L, queryRequests);
    }
}

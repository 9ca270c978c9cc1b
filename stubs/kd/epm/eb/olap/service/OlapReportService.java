// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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

    public List<BGCell> reportQuery(Long templateId, List list) {
        return null;
    }

    public void checkBindRuleToTemplate(Long longValue) {
    }

    public List<BGCell> reportQuery(Set bizRules, List queryRequests) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.Map;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class PanelEnvironment {

    public PanelEnvironment() {
    }

    public void setModelCache(Object iModelCacheHelper) {
    }

    public void setRuleKey(Object number) {
    }

    public void setRuleMemberMap(Map ruleMemberMap) {
    }

    public void setFunctionMap(Map newFunctionMap) {
    }

    public void setRuleDto(RuleDto ruleDto) {
    }

    public void setLeftMemberCollect(Object leftMemberCollect) {
    }

    public void setLeftDataSetId(Object leftDataSetId) {
    }

    public void setViewMap(Object viewMap) {
    }

    public void setAnalysisContext(Object analysisContext) {
    }

    public void setFuncValueMap(Object funcValueMap) {
    }

    public void setShowInPageFuncValueMap(Object showInPageFuncValueMap) {
    }
}

package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;

public class RuleExecContext {

    public RuleExecContext() {
    }

    public RuleExecContext(Object modelCache, Map viewMap, Object memberPropCache, Map varValues, Object checker, ExecuteRuleConfig execConfig, Map offSuccessorMap) {
    }

    public ExecuteRuleConfig getExecConfig() {
        return null;
    }

    public void setPushRuleExecution(boolean flag) {
    }

    public Map getOffSuccessorMap() {
        return null;
    }

    public IModelCacheHelper getModelCache() {
        return null;
    }

    public Map<String, Long> getViewMap() {
        return null;
    }

    public MemberPropCache getMemberPropCache() {
        return null;
    }

    public Map<String, Map<String, Set<String>>> getVarValues() {
        return null;
    }

    public boolean isPushRuleExecution() {
        return false;
    }
}

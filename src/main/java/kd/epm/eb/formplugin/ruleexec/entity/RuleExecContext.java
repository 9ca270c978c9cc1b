/*
 * Every field except pushRuleExecution is set only by the seven-argument constructor and has no
 * setter, so once the context is built only that flag can change. The no-argument constructor
 * leaves every reference null and the flag false. The maps are stored as given, so changes made
 * through a getter are seen by everything holding the same context.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;

/**
 * What one run of a rule case shares between its rules: model cache, views, property cache,
 * variable values, data-lock checker, execution config and the cross-case successors.
 */
public class RuleExecContext {

    private IModelCacheHelper modelCache;
    private Map<String, Long> viewMap;
    private MemberPropCache memberPropCache;
    private Map<String, Map<String, Set<String>>> varValues;
    private IDataLockChecker checker;
    private ExecuteRuleConfig execConfig;
    /**
     * Maps a string key to a set of strings. It is not copied, so edits made through
     * getOffSuccessorMap reach every holder of this context.
     */
    private Map<String, Set<String>> offSuccessorMap;
    /**
     * Starts false. Neither constructor sets it; only setPushRuleExecution changes it.
     */
    private boolean pushRuleExecution;

    public RuleExecContext() {
    }

    /**
     * pushRuleExecution is not among the seven arguments, so it must be set after construction
     * when it is needed.
     */
    public RuleExecContext(IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache,
                           Map<String, Map<String, Set<String>>> varValues, IDataLockChecker checker,
                           ExecuteRuleConfig execConfig, Map<String, Set<String>> offSuccessorMap) {
        this.modelCache = modelCache;
        this.viewMap = viewMap;
        this.memberPropCache = memberPropCache;
        this.varValues = varValues;
        this.checker = checker;
        this.execConfig = execConfig;
        this.offSuccessorMap = offSuccessorMap;
    }

    public ExecuteRuleConfig getExecConfig() {
        return execConfig;
    }

    public void setPushRuleExecution(boolean pushRuleExecution) {
        this.pushRuleExecution = pushRuleExecution;
    }

    public boolean isPushRuleExecution() {
        return pushRuleExecution;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public Map<String, Map<String, Set<String>>> getVarValues() {
        return varValues;
    }

    public IDataLockChecker getChecker() {
        return checker;
    }
}

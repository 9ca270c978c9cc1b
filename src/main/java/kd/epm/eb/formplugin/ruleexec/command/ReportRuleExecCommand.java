/*
 * Runs a report rule task on the calling thread. It takes the task's first exec request and widens
 * each dimension's chosen members to leaf member numbers. From those it builds a virtual rule
 * case, then hands control to the inherited doExecute. A finally step clears the task's cancel
 * cache entry and its job cache entry, whether the run finishes or throws.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.formplugin.ruleexec.service.ReportRuleExecJobCacheHelper;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.collections4.CollectionUtils;

public class ReportRuleExecCommand extends RuleExecCommand implements BgTaskExecuteConstant {
    private static final Log log = LogFactory.getLog(ReportRuleExecCommand.class);
    private final ReportRuleTaskRequest reportRuleTaskRequest;
    public ReportRuleExecCommand(ReportRuleTaskRequest reportRuleTaskRequest) {
        this.reportRuleTaskRequest = reportRuleTaskRequest;
    }

    public void execute() {
        log.info("execute start:traceId:" + RequestContext.get().getTraceId());
        // A null request does nothing, and returning here skips the try/finally entirely. That
        // matters because afterExecute reads the request's task log id without a null guard.
        if (reportRuleTaskRequest == null){
            return;
        }
        // The inherited taskLogId is filled from the task before the rule case is built and
        // doExecute is called.
        taskLogId = reportRuleTaskRequest.getTaskLogId();
        try{

            // Only the first exec request is used. An empty list throws here, and the finally
            // block still runs the cleanup.
            ReportRuleExecRequest reportRuleExecRequest = reportRuleTaskRequest.getReportRuleExecRequests().get(0);
            Map<String, Set<String>> allLeafMemberMap = getAllLeafMemberMap(reportRuleExecRequest);
            ruleCase = RuleCaseService.getInstance().genVirtualCase(reportRuleExecRequest.getModelId(),
                    reportRuleExecRequest.getBizModelId(),
                    null,
                    allLeafMemberMap);
            doExecute();
        }finally {
            afterExecute();
        }
    }

    /**
     * Maps each dimension number to a set of leaf member numbers. Each requested member is looked
     * up in the model cache under the business model. A leaf adds its own number, and a parent
     * adds every leaf number the cache returns for it. Sets merge repeats, so asking for parent P
     * (leaves A, B) plus leaf A gives {A, B}.
     */
    private Map<String, Set<String>> getAllLeafMemberMap(ReportRuleExecRequest reportRuleExecRequest) {
        Long modelId = reportRuleExecRequest.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> viewMap = reportRuleExecRequest.getViewMap();
        Map<String, Set<String>> execMemberMap = reportRuleExecRequest.getExecMemberMap();
        Map<String, Set<String>> allLeafMemberMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : execMemberMap.entrySet()) {
            String dimension = entry.getKey();
            Set<String> sets = new HashSet<>();
            Long viewId =viewMap.get(dimension);
            Set<String> value = entry.getValue();
            for (String memNumber : value) {
                Member member = modelCache.getMemberByAnyView(reportRuleExecRequest.getBizModelId(), dimension, memNumber);
                if(member.isLeaf()){
                    sets.add(member.getNumber());
                }else {
                    sets.addAll(modelCache.getLeafOfNumbers(member));
                }
            }
            // Every dimension in the exec member map gets an entry, even when its set ends up
            // empty.
            allLeafMemberMap.put(dimension,sets);
        }
        return allLeafMemberMap;
    }


    /**
     * Called from the finally in execute, so cancel and job cache state are cleared after success
     * and after failure alike.
     */
    private void afterExecute(){
        RuleCaseExecExceptionHelper.getInstance().removeCancelTaskLogIdCache(reportRuleTaskRequest.getTaskLogId());
        if (reportRuleTaskRequest != null && CollectionUtils.isNotEmpty(reportRuleTaskRequest.getReportRuleExecRequests())){
            // Removed under the rule-case exec key, the key the consumer caches it under.
            ReportRuleExecJobCacheHelper.remove(ReportRuleExecJobCacheHelper
                            .getRuleCaseExecJobInfoCacheKey(reportRuleTaskRequest.getModelId()),
                    reportRuleTaskRequest);
        }
    }

}

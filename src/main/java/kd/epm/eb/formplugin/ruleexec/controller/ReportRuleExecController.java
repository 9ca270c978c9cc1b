/*
 * Queues a report rule execution to run asynchronously and answers the form with a status map. A
 * request is refused if the job cache for its model already holds a matching hash code. Otherwise
 * a task log is created, and a ReportRuleExecConsumer is built (which caches the task) and
 * submitted to the rule-case thread pool. The consumer and command remove that cache entry when
 * the run ends, and this class removes it itself if submission throws.
 */
package kd.epm.eb.formplugin.ruleexec.controller;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.ruleexec.consumer.ReportRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.service.ReportRuleExecJobCacheHelper;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.collections4.CollectionUtils;

public class ReportRuleExecController {
    private static final Log log = LogFactory.getLog(ReportRuleExecController.class);
    /**
     * Holder class: the JVM creates the single instance once, the first time getInstance touches
     * it.
     */
    private static class InnerClass{
        private static final ReportRuleExecController INSTANCE =  new ReportRuleExecController();
    }
    public static ReportRuleExecController getInstance(){
        return ReportRuleExecController.InnerClass.INSTANCE;
    }

    private ReportRuleExecController(){

    }

    /**
     * Generated once when the class is initialized, so it keeps one value for the life of the JVM.
     */
    public final static  Long currentQueueId = GlobalIdUtil.genGlobalLongId();
    /**
     * The returned map carries status ("success" or "failed"), msg and, only on success, logid.
     * The form view and close callback are not read in this method.
     */
    public Map<String, String> execRuleCase(ReportRuleExecRequest reportRuleExecRequest, IFormView formView, CloseCallBack closeCallBack) {
        Map<String, String> result = new HashMap<>(16);
        // Starts as failed, so the early duplicate return and the catch path both report failure
        // without setting status again.
        result.put("status", "failed");

        boolean isRepeatInQueue = checkRequestIsRepeatInQueue(reportRuleExecRequest,reportRuleExecRequest.getModelId());
        //相同任务已经在队列中执行
        if(isRepeatInQueue){
            result.put("msg", ResManager.loadKDString("已存在相同的规则执行任务，请稍后再试。", "RuleCase_45", "epm-eb-formplugin"));
            return result;
        }
        writeOpLog(reportRuleExecRequest);
        // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
        long timeoutMillions = 60*60*1000L;
        // Created outside the try, so an exception here reaches the caller without the catch's
        // cache removal or failure status update.
        ReportRuleTaskRequest reportRuleTaskRequest = RuleExecLogService.getInstance().createReportRuleTaskRequest(reportRuleExecRequest.getModelId(),Lists.newArrayList(reportRuleExecRequest),timeoutMillions);
        try{
            // Building the consumer caches the task, so from this point the duplicate check sees
            // it. If submission throws, the catch below removes it again.
            ReportRuleExecConsumer reportExportConsumer = new ReportRuleExecConsumer(reportRuleTaskRequest);
            EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(reportExportConsumer);
            result.put("status","success");
            result.put("logid", reportRuleTaskRequest.getTaskLogId().toString());
            result.put("msg", ResManager.loadKDString("规则执行任务提交成功，请关注右下角的执行进度。", "RuleCase_46", "epm-eb-formplugin"));
        }catch (Exception e){
            log.error("reportExport submit error.");
            String errorInfo = ResManager.loadResFormat("规则执行任务发生异常%1，请联系管理员。", "RuleCase_47", "epm-eb-formplugin", RequestContext.get().getTraceId());
            // A business exception shows its own message; any other exception gets the generic
            // text with the trace id.
            if(e instanceof KDBizException){
                errorInfo = e.getMessage();
            }
            result.put("msg", errorInfo);
            ReportRuleExecJobCacheHelper
                    .remove(ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(reportRuleExecRequest.getModelId()),reportRuleTaskRequest);
            RuleExecLogService.getInstance().updateExecStatus(reportRuleTaskRequest.getTaskLogId(), null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), errorInfo);
        }
        return result;
    }



    private void writeOpLog(ReportRuleExecRequest reportRuleExecRequest) {
    }

    /**
     * Detects duplicates by hashCode alone. A request is a repeat when its hash code is in the set
     * the helper returns for the model's key, so two different requests with equal hash codes also
     * count as a repeat. A null or empty set means no repeat.
     */
    private boolean checkRequestIsRepeatInQueue(ReportRuleExecRequest requests, Long modelId) {
        String cacheKey = ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(modelId);
        Set<Integer> currentRequestHashCodeSet =ReportRuleExecJobCacheHelper.getJobInfoHashCodeSet(cacheKey);
        if (CollectionUtils.isEmpty(currentRequestHashCodeSet)) {
            return false;
        }
        return currentRequestHashCodeSet.contains(requests.hashCode());
    }


}

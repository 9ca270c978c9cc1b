/*
 * Regenerates the ordered rule list of a rule execution case as a background job. It deserializes
 * the request, marks the case as updating, builds a graph of rules from the request, and gets the
 * sorted rule ids from that graph. It then saves the end status with those ids and the start time,
 * and returns the ids and the case's rule entries as Base64 strings. A failure while building
 * marks the case as failed. Progress and custom data are sent only when taskId is set.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import com.google.common.graph.MutableGraph;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;

/**
 * 创建执行，后台任务
 */
public class RuleExecGenCaseTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(RuleExecGenCaseTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Only KDBizException is caught at this level, so other errors here, such as a failed
        // deserialization, leave execute.
        Map<String, Object> returnData = new HashMap<>(16);
        try {
            if (map == null) {
                feedbackProgress(100);
                return;
            }
            Object requestStr = map.get("request");
            if (requestStr == null) {
                feedbackProgress(100);
                return;
            }
            RuleExecGenCaseRequest request = (RuleExecGenCaseRequest) SerializationUtils.deSerializeFromBase64(
                    (String) requestStr);
            // The time is taken before the graph is built, so the stored time marks the start of
            // the run.
            Date now = TimeServiceHelper.now();
            // If the case cannot be updated, the helper throws KDBizException, which the outer
            // catch turns into "failed" before any graph work starts.
            updateCaseStatus(request, CaseUpdateStatusEnum.UPDATE_ING);

            try {
                if (null != taskId) {
                    feedbackProgress(0, ResManager.loadKDString("正在生成关联业务规则，时间可能较长，建议转入后台运行。",
                            "RuleCase_54", "epm-eb-formplugin", new Object[0]), null);
                }
                MutableGraph<GraphNode> resultGraph = RuleCaseService.getInstance().genGraph(request);
                List<Long> sortedRuleId = RuleCaseService.getInstance().getSortedRuleId(resultGraph);
                returnData.put("status", "true");
                // One call stores UPDATE_END with the sorted ids and the time, and returns the
                // case object whose "selectruleentity" entries are sent back.
                DynamicObject dynamicObject = RuleCaseService.getInstance()
                        .updateCaseStatus(request.getCaseId(), CaseUpdateStatusEnum.UPDATE_END,
                                sortedRuleId, now);
                DynamicObjectCollection selectruleentity = dynamicObject.getDynamicObjectCollection(
                        "selectruleentity");
                /*
                  将 sortedRuleId 和规则分录序列化后放进 returnData 中。
                 */
                returnData.put("result", SerializationUtils.serializeToBase64(sortedRuleId));
                // "result" holds the id list and "result2" holds the rule entries, both serialized
                // to Base64 for the caller to decode.
                returnData.put("result2", SerializationUtils.serializeToBase64(selectruleentity));
                if (null != taskId) {
                    feedbackProgress(100);
                }
                Thread.sleep(0);
            } catch (StackOverflowError | Exception e) {
                // If marking the case as failed also fails, the helper's KDBizException goes to
                // the outer catch, which replaces "result" with its message.
                updateCaseStatus(request, CaseUpdateStatusEnum.UPDATE_FAIL);
                DataModelUtil.doLog("genError exception.", log);
                returnData.put("status", "failed");
                returnData.put("result", e.getMessage());
                log.error(e);
            }
        } catch (KDBizException ex) {
            returnData.put("status", "failed");
            returnData.put("result", ex.getMessage());
        }
        // Without a taskId nothing is returned, so the outcome is visible only through the stored
        // case status.
        if (null != taskId) {
            //让backGroundTask里面可以读到值
            feedbackCustomdata(returnData);
        }
    }

    /**
     * Wraps any failure of the status update in a KDBizException with a localized message, after
     * logging the original error.
     */
    private void updateCaseStatus(RuleExecGenCaseRequest request, CaseUpdateStatusEnum updateIng) {
        try {
            RuleCaseService.getInstance().
                    updateCaseStatus(request.getCaseId(), updateIng, null, null);
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(
                    ResManager.loadResFormat("更新方案失败,可能方案已被删除,请重试或联系管理员处理。",
                            "RuleCase_67",
                            "epm-eb-formplugin",
                            new Object[0]));
        }
    }
}

/*
 * Scheduled job that runs one or more rule execution cases of a model. It reads a model number and
 * a comma-separated string of case numbers from the job parameters, then looks up the model and
 * the matching cases under that model. For each case it finds, it creates a job log, refreshes the
 * case entity, wraps the entity as a RuleCase and calls the inherited doExecute.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;

/**
 * 定时任务：按体系编码和方案编码执行规则方案
 */
public class ExecuteRuleTask extends RuleExecCommand {

    private static final Log log = LogFactory.getLog(ExecuteRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("执行规则定时任务参数：" + JSON.toJSONString(map));
        // A null parameter map and a missing model or case key both end in the same error, raised
        // before any query runs.
        if (map == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到体系或方案，体系编码或方案编码为空。", "DataLockService_3", "epm-eb-budget", new Object[0]));
        }
        Object modelNumber = map.get("modelNumber");
        // The cast requires the caseNumber value to be a String, while modelNumber is passed to
        // the filters as a plain Object.
        String caseNumber = (String) map.get("caseNumber");
        if (modelNumber == null || caseNumber == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到体系或方案，体系编码或方案编码为空。", "DataLockService_3", "epm-eb-budget", new Object[0]));
        }
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());
        // 方案编码以逗号分隔
        String[] caseNumbers = caseNumber.split(",");
        // The split pieces are not trimmed, so "A,B" searches for A and B, but "A, B" searches for
        // "A" and " B". The second filter keeps only cases of the same model shownumber, so a
        // number that exists only under another model is dropped.
        QFilter caseQfilter = new QFilter("number", "in", caseNumbers);
        caseQfilter.and("model.shownumber", "=", modelNumber);
        DynamicObjectCollection caseDys = QueryServiceHelper.query("eb_ruleexeccase", "number,name", caseQfilter.toArray());
        // Case numbers that match nothing are skipped silently. The job fails only when the model
        // is missing or none of the listed numbers match.
        if (modelDoj == null || caseDys == null || caseDys.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("查询不到体系或方案，体系编码：%1，方案编码：%2。", "DataLockService_2", "epm-eb-budget", modelNumber, caseNumber));
        }
        long modelId = modelDoj.getLong("id");
        for (DynamicObject caseDy : caseDys) {
            final String casNumber = caseDy.getString("number");

            // The log id and the RuleCase are stored in inherited fields and overwritten on each
            // pass. Each doExecute call therefore follows a fresh assignment of both, and after
            // the loop they hold the last case's values.
            taskLogId = RuleExecLogService.getInstance().createCronJonLog(modelId, casNumber);
            /**
             * 执行方案赋值实体
             */
            DynamicObject doj = RuleCaseService.getInstance().updateCaseEntity(modelId, casNumber);
            ruleCase = RuleCase.of(doj);
            /**
             * 执行规则方案
             */
            doExecute();
        }
    }

}

/*
 * Scheduled check of the rule dependency graphs of a model. For each business model under the
 * model, it takes the cached rules and builds one DAG from the enabled rules as cached. It builds
 * a second DAG from the enabled rules after their right-hand members are rebuilt against the model
 * cache, year-value functions are checked, and adjacency is computed with an account relation
 * tester. When the two graphs differ, it sends an alert for the model. A business model without
 * enabled rules has its rule cache cleared and is skipped.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;
import com.google.common.graph.MutableGraph;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.AccountRelationTester;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

public class RuleGraphCheckTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RuleGraphCheckTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("检查规则定图任务参数：" + JSON.toJSONString(map));

        // Only the map itself is checked here. The model number is looked up whatever its value,
        // and a lookup that matches nothing fails below with the number in the message.
        if (map == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编码不存在。", "RuleGraphCheckTask_3", "epm-eb-formplugin", new Object[0]));
        }
        Object modelNumber = map.get("modelNumber");
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());
        if (modelDoj == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编码%1不存在。", "RuleGraphCheckTask_0", "epm-eb-formplugin", modelNumber));
        }
        long modelId = modelDoj.getLong("id");
        // Business models are found by the model's id. If there are none, the loop does nothing
        // and no alert is sent.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelDoj.getLong("id")).toArray());
        // 遍历业务模型
        for (DynamicObject dynamicObject : query){
            long bizctrlId = dynamicObject.getLong("id");

            // 规则
            List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(bizctrlId).getRuleDtoList();
            // Only rules whose status is true take part in the baseline graph.
            List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(enableRules)) {
                log.info("enableRules 为空");
                RuleCacheService.getInstance().clearCache(bizctrlId);
                // For a business model with no enabled rules, the cache is cleared and the rest of
                // the check is skipped; the loop moves on to the next business model.
                continue;
            }

            //构造旧的规则图
            MutableGraph<GraphNode> oldGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(enableRules);


            // The helper is fetched inside the loop but keyed only by modelId, so every iteration
            // asks for the same model's cache.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 扩展规则
            List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);
            // 账户关系测试
            AccountRelationTester accountRelationTester = new AccountRelationTester(false);
            // Expansion runs over all rules, disabled ones included. The enabled filter is applied
            // afterwards, to the expanded copies.
            List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());

            // The year-value check and the node building use the same expanded list and model
            // cache, and both run before the new DAG is built.
            RuleGraphService.getInstance().checkYearValueFun(enableCopyRules, modelCache);
            List<GraphNode> nodes = RuleGraphService.getInstance().buildAdjNodeList(enableCopyRules, modelCache, accountRelationTester);
            QFilter qFilter = new QFilter("modelid", "=", modelId);

            // Guava graph equality compares directedness, node sets and edge sets. The alert
            // therefore depends on how GraphNode defines equality, not on the order in which nodes
            // were added.
            MutableGraph<GraphNode> newGraph = RuleGraphService.getInstance().buildDagGraph(nodes);

            log.info("构造DAG图:" + newGraph);
            // 新旧规则图不一致时发送告警消息
            if (!oldGraph.equals(newGraph)) {
                String title = ResManager.loadKDString("规则图检测告警", "RuleGraphCheckTask_1", "epm-eb-formplugin", new Object[0]);
                String messageDate = ResManager.loadResFormat("体系：%1，规则图出现问题，请升级规则依赖或联系管理员。", "RuleGraphCheckTask_2", "epm-eb-formplugin", modelNumber);
                // The title is passed both as the one-item list and as the message title, and the
                // body names the model by its number. One message goes out for each business model
                // whose graphs differ.
                RuleExecutionService.getInstance().sendMessage(modelId, Collections.singletonList(title), title, messageDate);
            }
        }
    }
}

/*
 * Scheduled job that turns its parameter map into a RollBudgetRequest and runs RollBudgetService
 * on it. The model id comes from modelId or, if that is absent, from looking up modelNumber in
 * epm_model. Scheme and audit-trail lists arrive as JSON strings and are parsed into lists. The
 * source and target trail lists must match in size and, when there is more than one, be equal
 * before the service runs. Progress and a status map go back through the scheduler's feedback
 * calls, and the map is sent only once the run gets past the scheme check.
 */
package kd.epm.eb.formplugin.rollingbudget.job;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.rollingbudget.dto.RollBudgetRequest;
import kd.epm.eb.formplugin.rollingbudget.service.RollBudgetService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 滚动预算定时任务
 **/
public class RollBudgetTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RollBudgetTask.class);
    /**
     * Copied onto the instance from the parameters during execute; it stays null until a run
     * supplies one.
     */
    private Long transportLogId;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("滚动预算定时任务参数："+JSON.toJSONString(map));
        Map<String,Object> returnData = new HashMap<>(16);
        // No parameters means there is nothing to run, so the job reports full progress and ends
        // without sending result data.
        if(map == null){
            feedbackProgress(100);
            return;
        }
        Long modelId = MapUtils.getLong(map,"modelId");
        if(modelId == null){
            String modelNumber = MapUtils.getString(map,"modelNumber");
            // Fallback used when only the model's display number is given; if no model matches,
            // the job stops with a business error naming that number.
            DynamicObject id = QueryServiceHelper.queryOne("epm_model","id",new QFilter("shownumber","=",modelNumber).toArray());
            if(id == null){
                throw new KDBizException(ResManager.loadResFormat("编码为%1的体系不存在", "DataIntegrationTaskBase_1", "epm-eb-business",modelNumber));
            }
            modelId = id.getLong("id");
        }
        if(modelId == null){
            throw new KDBizException(ResManager.loadKDString("体系id不存在。", "ModelDataUploadTask_3","epm-eb-formplugin"));
        }

        RollBudgetRequest rollBudgetRequest = new RollBudgetRequest();
        /*设置模型id*/
        rollBudgetRequest.setModelId(modelId);
        /*设置初始化类型*/
        String initType = MapUtils.getString(map,"initType");
        // The init type defaults to "1" when it is absent or empty.
        initType = StringUtils.isEmpty(initType) ? "1" : initType;
        rollBudgetRequest.setInitType(initType);

        Boolean hasData = MapUtils.getBoolean(map,"hasData");
        // A missing or null hasData parameter becomes false, so the request never carries null
        // here.
        hasData = hasData != null && hasData.booleanValue();
        rollBudgetRequest.setHasData(hasData);

        String schemeString = (String)map.get("schemeNumbers");
        /*设置方案编码*/
        if(StringUtils.isNotEmpty(schemeString)) {
            List<String> schemeNumberList = (List<String>) SerializationUtils.fromJsonString(schemeString,List.class);
            rollBudgetRequest.setSchemeNumbers(schemeNumberList);
        }
        // Starts empty so the size checks below still work when the parameter is absent; a parsed
        // list replaces it rather than filling it.
        List<String> tarAuditTrailNumbers = new ArrayList<>(16);
        String tarAuditTrailNumberJson = (String)map.get("tarAuditTrailNumbers");
        /*设置目标版本线索*/
        if(StringUtils.isNotEmpty(tarAuditTrailNumberJson)) {
            tarAuditTrailNumbers = (List)SerializationUtils.fromJsonString(tarAuditTrailNumberJson,List.class);
            rollBudgetRequest.setTarAuditTrailNumbers(tarAuditTrailNumbers);
        }

        List<String> srcAuditTrailNumbers = new ArrayList<>(16);
        String srcAuditTrailNumberJson = (String)map.get("srcAuditTrailNumbers");
        /*设置源版本线索*/
        if(StringUtils.isNotEmpty(srcAuditTrailNumberJson)) {
            srcAuditTrailNumbers = (List)SerializationUtils.fromJsonString(srcAuditTrailNumberJson,List.class);
            rollBudgetRequest.setSrcAuditTrailNumbers(srcAuditTrailNumbers);
        }

        // Both lists must have the same length: source [A] with no target fails (1 vs 0), while
        // both absent passes (0 vs 0).
        if(srcAuditTrailNumbers.size() != tarAuditTrailNumbers.size()){
            throw new KDBizException(ResManager.loadKDString("源版本和目标版本的线索维度成员数量不匹配。","EbRollInitV2Plugin_19","epm-eb-formplugin"));
        }

        // With several members, the two lists must be equal in order and content: [A,B] to [A,B]
        // passes and [A,B] to [A,C] fails, while a single pair such as [A] to [B] is allowed.
        if(srcAuditTrailNumbers.size() > 1 && !srcAuditTrailNumbers.equals(tarAuditTrailNumbers)){
            throw new KDBizException(ResManager.loadKDString("源版本和目标版本的线索多选时需要一一对应。","RollBudgetTask_3","epm-eb-formplugin"));
        }

        // The cast requires the map to already hold a Long under this key.
        if(map.get("transportLogId") != null) {
            transportLogId = (Long)map.get("transportLogId");
            rollBudgetRequest.setTransportLogId(transportLogId);
        }
        /*设置登录ip*/
        rollBudgetRequest.setLoginIp((String)map.get("loginIp"));
        String errorMessage = "";
        try {
            List<String> schemeNumbers = rollBudgetRequest.getSchemeNumbers();
            // Without schemes there is nothing to roll, so the job ends at full progress and sends
            // no status.
            if(CollectionUtils.isEmpty(schemeNumbers)){
                feedbackProgress(100);
                return ;
            }
            RollBudgetService rollBudgetService = new RollBudgetService(rollBudgetRequest);
            feedbackProgress(0,ResManager.loadKDString("正在进行滚动预算","RollBudgetTask_1","epm-eb-formplugin"),null);
            rollBudgetService.rollBudget();
            returnData.put("status","success");
            feedbackProgress(100);
            Thread.sleep(0L);
        }catch (Exception e){
            // Business errors keep their own message for the user; any other exception is replaced
            // by a generic message and logged in full.
            if ( e instanceof KDBizException ){
                errorMessage = e.getMessage();
            } else {
                errorMessage = ResManager.loadKDString("滚动预算发生异常，请联系管理员查看日志。","RollBudgetTask_2","epm-eb-formplugin");
            }
            returnData.put("status","failed");
            returnData.put("exportResult", errorMessage);
            log.error(e);
        }
        // Reached after success or a caught failure, so the map holds status success, or failed
        // with the message under exportResult.
        feedbackCustomdata(returnData);
    }

}

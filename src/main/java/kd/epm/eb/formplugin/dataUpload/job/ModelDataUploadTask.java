/*
 * Scheduled job that turns its parameter map into a ModelDataUploadRequest and runs
 * ModelDataUploadService once. The model comes from "modelId", or else from looking up
 * "modelNumber" against shownumber in epm_model. Scheme numbers, period mappings and org mappings
 * arrive as JSON text and are parsed into the request. Progress is reported at 0 before the upload
 * and at 100 after it. The outcome goes into a custom-data map fed back at the end, with "status"
 * and, on failure, "exportResult".
 */
package kd.epm.eb.formplugin.dataUpload.job;

import com.alibaba.fastjson.JSON;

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
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.formplugin.dataUpload.dto.ModelDataUploadRequest;
import kd.epm.eb.formplugin.dataUpload.service.ModelDataUploadService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ModelDataUploadTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ModelDataUploadTask.class);

    /**
     * Set only when the parameters carry "transportLogId"; otherwise it keeps its earlier value on
     * this instance.
     */
    private Long transportLogId;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("体系内数据传输定时任务参数：" + JSON.toJSONString(map));
        // Status map fed back as custom data at the end; the early returns below skip that
        // feedback entirely.
        Map<String, Object> returnData = new HashMap<>(16);
        // With no parameters the task is marked complete without running any upload.
        if (map == null) {
            feedbackProgress(100);
            return;
        }
        // MapUtils.getLong accepts a Number or numeric text and yields null when the key is absent
        // or unparsable, which triggers the lookup by number.
        Long modelId = MapUtils.getLong(map, "modelId");
        if (modelId == null) {
            String modelNumber = MapUtils.getString(map, "modelNumber");
            // queryOne returns a single row, so if several models share the shownumber only one of
            // them is used.
            final DynamicObject model = (DynamicObject) QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter("shownumber", "=", modelNumber).toArray());
            if (model == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的体系不存在",
                    "DataIntegrationTaskBase_1", "epm-eb-business", modelNumber));
            }
            modelId = model.getLong("id");
        }
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("体系id不存在。", "ModelDataUploadTask_3", "epm-eb-formplugin"));
        }
        ModelDataUploadRequest modelDataUploadRequest = new ModelDataUploadRequest();
        modelDataUploadRequest.setModelId(modelId);
        // Left null when "lock" is absent; the request receives it unchanged.
        Boolean lock = MapUtils.getBoolean(map, "lock");
        modelDataUploadRequest.setLock(lock);
        // Expects JSON array text, for example ["S1","S2"], which becomes a two-element scheme
        // list.
        String schemeString = (String) map.get("schemeNumbers");
        if (StringUtils.isNotEmpty(schemeString)) {
            List<String> schemeNumberList = (List<String>) SerializationUtils.fromJsonString(schemeString, List.class);
            modelDataUploadRequest.setSchemeNumbers(schemeNumberList);
        }
        Object periodMapJson = map.get("periodMap");
        // Any value whose toString is JSON object text works here, e.g. {"a":"b"} becomes a
        // one-entry map.
        if (periodMapJson != null) {
            Map<String, String> periodMap = (Map<String, String>) SerializationUtils
                .fromJsonString(periodMapJson.toString(), Map.class);
            modelDataUploadRequest.setPeriodMap(periodMap);
        }
        Object orgMapJson = map.get("orgMap");
        if (orgMapJson != null) {
            Map<String, String> orgMap = (Map<String, String>) SerializationUtils
                .fromJsonString(orgMapJson.toString(), Map.class);
            modelDataUploadRequest.setOrgMap(orgMap);
        }
        if (map.get("transportLogId") != null) {
            // The cast requires the stored value to already be a Long.
            transportLogId = (Long) map.get("transportLogId");
            modelDataUploadRequest.setTransportLogId(transportLogId);
        }

        modelDataUploadRequest.setLoginIp((String) map.get("loginIp"));

        String errorMessage = "";
        try {
            List<String> schemeNumbers = modelDataUploadRequest.getSchemeNumbers();
            // No schemes means nothing to transfer: the task completes at 100 and the service is
            // never constructed.
            if (CollectionUtils.isEmpty(schemeNumbers)) {
                feedbackProgress(100);
                return;
            }
            ModelDataUploadService modelDataUploadService = new ModelDataUploadService(modelDataUploadRequest);
            // Progress 0 with a message is reported before the blocking upload call so the
            // progress view shows the transfer as under way.
            this.feedbackProgress(0, ResManager.loadKDString("正在进行传输", "ModelDataUploadTask_1", "epm-eb-formplugin"), null);
            modelDataUploadService.modelDataUpload();
            returnData.put("status", "success");
            feedbackProgress(100);
            Thread.sleep(0L);
        } catch (Exception e) {
            DataModelUtil.doLog("export exception.", log);
            // Business exceptions pass their own message to the user; any other failure is
            // replaced by a generic localized message, with details only in the log.
            if (e instanceof KDBizException) {
                errorMessage = e.getMessage();
            } else {
                errorMessage = ResManager.loadKDString("体系内数据传输发生异常，请联系管理员查看日志。", "ModelDataUploadTask_2",
                    "epm-eb-formplugin");
            }
            returnData.put("status", "failed");
            returnData.put("exportResult", errorMessage);
            DataModelUtil.doLog("export exception.", log);
            log.error(e);
        }
        // Reached after success and after a caught failure, so the caller sees "success" or
        // "failed" with the message.
        this.feedbackCustomdata(returnData);
    }
}

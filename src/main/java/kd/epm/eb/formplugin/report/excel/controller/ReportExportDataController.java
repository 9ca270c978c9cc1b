/*
 * Takes a batch of report export requests from a form view, cleans their file names and writes an
 * operation log entry. It then rejects the batch if it matches a job already cached for the same
 * model, and otherwise builds a task request and hands it to the export thread pool for
 * asynchronous work. The form's optional maxexportsize, exporttimout and maxexportfloatrowsize
 * values override the task's settings. The caller gets back a map holding a localized message
 * under "success" or "failed". One shared instance is reached through getInstance.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Classname ReportExportDataController 报表导出数据的controller类
 */

public class ReportExportDataController {
    private final static Log log=LogFactory.getLog(ReportExportDataController.class);



    /**
     * The JVM initializes this holder the first time getInstance reads it, so INSTANCE is created
     * lazily and only once, even with concurrent callers.
     */
    private static class SingletonHolder{
        private static final ReportExportDataController INSTANCE=new ReportExportDataController();
    }

    public static ReportExportDataController getInstance(){
        return ReportExportDataController.SingletonHolder.INSTANCE;
    }

    /**
     * The private constructor leaves getInstance as the only way to obtain the controller.
     */
    private ReportExportDataController(){

    }

    /**
     * Generated once, when this class is initialized, so the same id is seen for as long as the
     * class stays loaded.
     */
    public static final Long currentQueueId= GlobalIdUtil.genGlobalLongId();




    /**
     * 记录操作日志
     * @param exportDataRequestList
     */
    private void writeHandleLog(List<ReportExportDataRequest> exportDataRequestList){
        // Only the first request's export type, form id and organization fields shape the log
        // entry. The list must be non-empty, which exportReportData checks before calling.
        ReportExportDataRequest request=exportDataRequestList.get(0);
        ReportExportTypeEnum exportTypeEnum=request.getExportTypeEnum();
        MultiLangEnumBridge opName=null;
        MultiLangEnumBridge opDescription=null;
        String[] opDescArgs=null;
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA) {
            opName=new MultiLangEnumBridge("导出数据", "ReportExportDataController_01", "epm-eb-formplugin");
            opDescription=new MultiLangEnumBridge("导出的个数：%1$s", "ReportExportDataController_04", "epm-eb-formplugin");
            opDescArgs=new String[]{String.valueOf(exportDataRequestList.size())};
        }else if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            opName=new MultiLangEnumBridge( "导出模板","ReportExportDataController_02", "epm-eb-formplugin");
            opDescription=new MultiLangEnumBridge("导出的个数：%1$s", "ReportExportDataController_04", "epm-eb-formplugin");
            opDescArgs=new String[]{String.valueOf(exportDataRequestList.size())};
        }else if(exportTypeEnum==ReportExportTypeEnum.EXPORT_BY_ORG){
            opName=new MultiLangEnumBridge( "按组织导出","ReportExportDataController_03", "epm-eb-formplugin");
            opDescription=new MultiLangEnumBridge("导出组织：%1$s，组织范围：%2$s", "ReportExportDataController_05", "epm-eb-formplugin");
            // For an export by organization, getExportByOrgRange() of the first request must be
            // non-null here, or getName() throws.
            opDescArgs=new String[]{String.valueOf(exportDataRequestList.get(0).getEntityId()),exportDataRequestList.get(0).getExportByOrgRange().getName()};
        }
        // Export types other than the three handled leave opName null, so no log entry is written
        // for them.
        if(opName!=null) {
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ApplicationTypeEnum.BGM.getAppnum(), request.getFormId(),
                    null, "export", opName, opDescription,
                    opDescArgs);
            OperationLogUtil.log(logInfo);
        }
    }

    /**
     * 导出数据
     * @param exportDataRequestList
     * @return
     */
    public Map<String,String> exportReportData(List<ReportExportDataRequest> exportDataRequestList, IFormView formView, CloseCallBack closeCallBack){

        Map<String,String> result=new HashMap<>(16);

        // A null view or a null or empty list ends here with a "failed" message; nothing is logged
        // or submitted.
        if(CollectionUtils.isEmpty(exportDataRequestList) || formView==null){
            result.put("failed", ResManager.loadKDString("暂无可导出任务。", "ReportExportDataController_003", "epm-eb-formplugin", new Object[0] ));
        }else{

            // 获取maxexportsize参数，如果存在，传给ReportExportTaskRequest对象
            IDataEntityProperty MAXEXPORTSIZEProp = formView.getModel().getProperty("maxexportsize");
            Object  maxexportsizeObj = null;
            // The value is read only when the form model declares the property, so forms without
            // it keep the override null and the defaults apply.
            if(MAXEXPORTSIZEProp!=null){
                maxexportsizeObj = formView.getModel().getValue("maxexportsize");
            }

            IDataEntityProperty EXPORTTIMOUTProp = formView.getModel().getProperty("exporttimout");
            Object  exporttimoutObj = null;
            if(EXPORTTIMOUTProp!=null){
                exporttimoutObj = formView.getModel().getValue("exporttimout");
            }

            IDataEntityProperty MAXEXPORTFLOATROWSIZEProp=formView.getModel().getProperty("maxexportfloatrowsize");
            Object maxexportfloatrowsizeObj = null;
            if(MAXEXPORTFLOATROWSIZEProp!=null){
                maxexportfloatrowsizeObj = formView.getModel().getValue("maxexportfloatrowsize");
            }

            // The model id is kept for the catch block below, which removes the task from this
            // model's job cache.
            Long modelId=exportDataRequestList.get(0).getModelId();

            // File names are cleaned in place before logging, the duplicate check and task
            // creation, so every later step sees the stripped names.
            for (ReportExportDataRequest request:exportDataRequestList){
                request.setFileName(getSecurityHeader(request.getFileName()));
            }

            // The log entry is written before the duplicate check, so a batch rejected as a
            // duplicate is still recorded.
            writeHandleLog(exportDataRequestList);

            boolean isRepeatInQueue=checkRequestIsRepeatInQueue(exportDataRequestList,exportDataRequestList.get(0).getModelId());

            if(isRepeatInQueue){
                result.put("failed",ResManager.loadKDString("已存在相同的报表导出任务，请稍后再试。", "ReportExportDataController_005", "epm-eb-formplugin", new Object[0] ));
                return  result;
            }

            // 转换成毫秒
            long timeoutMillions;
            // The form value is in seconds and is multiplied by a long, so "300" becomes 300000 ms
            // without int overflow; non-numeric text throws NumberFormatException, which is not
            // caught here.
            if(exporttimoutObj!=null){
                timeoutMillions = Integer.parseInt(exporttimoutObj.toString())*1000L;
            }else{
                // Without a form value, the first request's timeout (in seconds) is used for the
                // whole batch.
                timeoutMillions = exportDataRequestList.get(0).getExportTimeout()*1000L;
            }

            // The task is built with the millisecond timeout computed above.
            ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance().createReportExportTaskRequest(exportDataRequestList,timeoutMillions);

            // 设置表单上配置的导出参数
            if(maxexportsizeObj!=null){
                reportExportTaskRequest.setMaxExportSize(Integer.parseInt(maxexportsizeObj.toString()));
            }

            if(exporttimoutObj!=null){
                // Unlike the value passed to createReportExportTaskRequest, this setter receives
                // the form's value as entered, without the conversion to milliseconds.
                reportExportTaskRequest.setExportTimeout(Integer.parseInt(exporttimoutObj.toString()));
            }

            if(maxexportfloatrowsizeObj!=null){
                reportExportTaskRequest.setMaxExportFloatRowSize(Integer.parseInt(maxexportfloatrowsizeObj.toString()));
            }

            try{
                // 提交到导出线程池异步执行
                ReportExportConsumer reportExportConsumer=new ReportExportConsumer(reportExportTaskRequest);
                // Submission only queues the consumer, so "success" means the task was accepted,
                // not that the export finished.
                EpmThreadPools.exportConsumerThreadPool.submit(reportExportConsumer);
                result.put("success",ResManager.loadKDString("报表导出任务已成功提交，请注意下载列表中的导出进度。", "ReportExportDataController_001", "epm-eb-formplugin", new Object[0] ));
            }catch (Exception e){
                // Removing the task under the model's key keeps checkRequestIsRepeatInQueue, which
                // reads the same key, from rejecting a later retry of this batch as a duplicate.
                log.error("reportExport submit error.");
                // 异常时从缓存中移除该导出任务信息
                ReportExportJobCacheHelper.remove(getReportExportJobInfoCacheKey(modelId),reportExportTaskRequest);

                // The generic message carries the request's trace id; a KDBizException replaces it
                // with its own message.
                String errorInfo= ResManager.loadResFormat("提交导出任务发生异常，请联系管理员。Trace ID：%1。",
                        "ReportExportPublisher_002",
                        "epm-eb-formplugin",new Object[]{RequestContext.get().getTraceId()});
                if(e instanceof KDBizException){
                    errorInfo=e.getMessage();
                }
                result.put("failed",errorInfo);
            }
        }
        return  result;
    }

    /***
     * 过滤文件名中安全性校验参数
     * @param sourceHeader
     * @return
     */
    public String getSecurityHeader(String sourceHeader){
        // A null name is passed through unchanged.
        if(sourceHeader == null){
            return sourceHeader;
        }

        // Removes ` ~ ! @ # $ % ^ & * ( ) + = { } | : " ? > < 【 】 and carriage returns and line
        // feeds, while dots, hyphens, underscores, slashes and square brackets stay; for example
        // "Q1:Plan?.xlsx" becomes "Q1Plan.xlsx". The pattern is compiled again on every call.
        String regex = "[`~!@#$%^&*()\\+\\=\\{}|:\"?><【】\\r\\n]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher =pattern.matcher(sourceHeader) ;
        // replaceAll resets the matcher, so every match is removed, including the one find()
        // already found.
        if(matcher.find()){
            sourceHeader=matcher.replaceAll("");
        }
        return  sourceHeader;
    }

    private String  getReportExportJobInfoCacheKey(Long modelId){
        return ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(modelId);
    }

    /**
     * Each cached map value is a list of request hash codes for one queued job. The batch counts
     * as a duplicate when some list has the same size and contains every request's hashCode. Batch
     * hashes {11, 22} match a cached [22, 11], but not [11, 22, 33], which is skipped on size. Map
     * keys are ignored, and an empty cache or empty batch gives false.
     */
    private boolean checkRequestIsRepeatInQueue(List<ReportExportDataRequest> requests,Long modelId){

        String cacheKey=getReportExportJobInfoCacheKey(modelId);
        List<Map<String,List<Integer>>> currentRequestHashCodeSetList =ReportExportJobCacheHelper.getJobInfoHashCodeList(cacheKey);

        if(CollectionUtils.isEmpty(currentRequestHashCodeSetList)){
            return false;
        }

        if(CollectionUtils.isEmpty(requests)){
            return false;
        }

        for (Map<String,List<Integer>> currentRequestHashCodeSetMap:currentRequestHashCodeSetList){
            for (Map.Entry<String, List<Integer>> entry : currentRequestHashCodeSetMap.entrySet()) {
                List<Integer> currentRequestHashCodeSet=entry.getValue();
                if(requests.size()!=currentRequestHashCodeSet.size()) {
                    continue;
                }
                boolean isCommon = true;
                for (ReportExportDataRequest request:requests){
                    if(!currentRequestHashCodeSet.contains(request.hashCode())){
                        isCommon =false;
                        break;
                    }
                }
                if(isCommon){
                    return true;
                }
            }
        }
        return false;
    }

}

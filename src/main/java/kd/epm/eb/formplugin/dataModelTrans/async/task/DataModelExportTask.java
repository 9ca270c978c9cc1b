/*
 * Runs a model export as a scheduled task: it decodes the Base64 request from the task map,
 * exports either one model or a main-sub set, and reports the outcome through task progress, the
 * transport log record and custom data carrying a status and either the serialized result or an
 * error message. transportLogId is set during execute, so feedBackExportProgress can update the
 * log record only after execute has read the request.
 */
package kd.epm.eb.formplugin.dataModelTrans.async.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelTransportLogController;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportMain;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelGlobalVar;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DataModelExportTask extends AbstractTask {
	
	private static final Log log = LogFactory.getLog(DataModelExportTask.class);

	/**
	 * 日志记录ID
	 */
	private Long transportLogId;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Map<String, Object> returnData = new HashMap<String, Object>(16);
		// A missing map or request ends the task at 100% with no custom data and no log update.
		if (map == null) {
			feedbackProgress(100);
			return;
		}

		Object dataModelExportRequestObj = map.get("dataModelExportRequest");
		if (dataModelExportRequestObj == null) {
			feedbackProgress(100);
			return;
		}
		String errorMessage = "";

		try {
			DataModelExportRequest dataModelExportRequest = SerializationUtils
					.deSerializeFromBase64(dataModelExportRequestObj.toString());
			List<DataModelExportParam> dataModelExportParamList = dataModelExportRequest.getDataModelExportParamList();
			if (CollectionUtils.isEmpty(dataModelExportParamList)) {
				feedbackProgress(100);
				return;
			}

			if (CollectionUtils.isEmpty(dataModelExportParamList)) {
				return;
			}

			DataModelExportMain dataModelExportMain = new DataModelExportMain(this);
			feedbackProgress(0, ResManager.loadKDString("正在进行体系导出", "DataModelExportTask_04", "epm-eb-formplugin", new Object[0]), null);
			transportLogId = dataModelExportRequest.getTransportLogId();
			
			DataModelImportResult result;
			// A single parameter is a plain model export; more than one goes to exportMainSubModel
			// as one main-sub request.
			if(dataModelExportParamList.size()==1){
				result = dataModelExportMain.dataModelExport(dataModelExportParamList.get(0));
			}else{
				result = dataModelExportMain.exportMainSubModel(dataModelExportRequest);
			}
			if (result == null) {
				// A null result becomes a business exception, so the catch below shows its text
				// and marks the log as failed.
				throw new KDBizException(ResManager.loadKDString("下载体系的url为空。", "DataModelExportTask_01", "epm-eb-formplugin", new Object[0]));
			}
			returnData.put("exportResult", SerializationUtils.serializeToBase64(result));
			returnData.put("status", "success");
			// Status "1" with the file URL and progress 100 marks success; the failure path writes
			// "0", the message and -1.
			DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId), "1", null,result.getOutFileUrl(), 100);
			feedbackProgress(100);
			Thread.sleep(0);

		} catch (Exception e) {
			DataModelUtil.doLog("export exception.", log);

			String message = e.getMessage();
			if (e instanceof KDBizException) {
				errorMessage = e.getMessage();
			} else if (e instanceof RuntimeException && StringUtils.isNotEmpty(message)&& message.contains("java.lang.InterruptedException")){
				errorMessage = ResManager.loadKDString("体系导出超时，请减少体系个数或者稍后重试。", "DataModelExportTask_02", "epm-eb-formplugin", new Object[0]);
			}else{
				errorMessage = ResManager.loadKDString("体系导出发生异常，请联系管理员查看日志。", "DataModelExportTask_03", "epm-eb-formplugin", new Object[0]);
			}
			returnData.put("status", "failed");
			returnData.put("exportResult", errorMessage);
			DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId), "0",
					errorMessage, null, -1);
		    DataModelUtil.doLog("export exception.", log);
			log.error(e);
		} finally {
			// The rows this export cached on the thread go when it ends, so a later export on the reused thread
			// queries its own model's rows.
			DataModelGlobalVar.clear();
		}

		// Reached after success or a caught failure; the early return for an empty parameter list
		// skips it.
		feedbackCustomdata(returnData);
	}

	
	/**
	 * Sends the same progress value to the task and to the log record named by transportLogId.
	 */
	public void feedBackExportProgress (int progress) {
		feedbackProgress(progress);
		DataModelTransportLogController.getInstance().updateProgress(transportLogId,progress);
	}
	
	/**
	 * Exposes the scheduler's stop flag to code that holds this task.
	 */
	public boolean isTaskStop() {
		return this.isStop();
	}
}

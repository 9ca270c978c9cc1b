/*
 * Starts a background import of a data model from a form page, following the same path as the
 * export controller. importModel checks its arguments, creates an import transport-log record and
 * stores its id on the request. dispatchTask builds a JobInfo with the import task class,
 * timeouts, owner, app and the Base64-serialized request. It wraps that in a JobFormInfo whose
 * close callback uses "dataModelImportTaskAction", then dispatches it on the calling view. Unlike
 * export, no selected model number is written into the request here.
 */
package kd.epm.eb.formplugin.dataModelTrans.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportRequest;
import kd.epm.eb.formplugin.dataModelTrans.enums.DataModelTransportType;

/**
 * Stateless singleton reached through getInstance.
 */
public class DataModelImportController {
    /**
     * Holder idiom: the instance is built once, on first use, by JVM class initialization.
     */
    private static class InnerClass {
        public static final DataModelImportController INSTANCE = new DataModelImportController();
    }

    public static DataModelImportController getInstance() {
        return InnerClass.INSTANCE;
    }

    private DataModelImportController() {
    }

    /**
     * 体系导入
     *
     * @param request            请求实体
     * @param formView           当前页面
     * @param abstractFormPlugin 当前页面
     * @param modelNumber        当前模型编码
     * @param modelName          当前模型名称
     */
    public void importModel(DataModelImportRequest request,
                            IFormView formView,
                            AbstractFormPlugin abstractFormPlugin,
                            String modelNumber,
                            String modelName) {
        // Any missing argument ends the call silently, before any log record or job is created.
        if (request == null
                || formView == null
                || abstractFormPlugin == null) {
            return;
        }

        // The import log record is created before dispatch, and its id is the only field this
        // method sets on the request.
        Long transportLogId = DataModelTransportLogController.getInstance()
                .createLog(modelNumber, modelName, DataModelTransportType.IMPORT.getCode());

        //传递参数相关
        request.setTransportLogId(transportLogId);

        // 任务分发
        dispatchTask(request, formView, abstractFormPlugin);
    }

    /**
     * 创建任务参数
     *
     * @param dataModelImportRequest 请求参数
     * @param formView               页面
     * @return 创建任务参数信息
     */
    private JobInfo createJobInfo(DataModelImportRequest dataModelImportRequest, IFormView formView) {
        JobInfo jobInfo = new JobInfo();

        jobInfo.setRunByLang(Lang.get());
        //任务类
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelImportTask");
        //任务名称
        String jobName = ResManager.loadKDString("体系导入", "DataModelImportController_01",
                "epm-eb-formplugin");
        jobInfo.setName(jobName);
        // Each dispatch gets a fresh random job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        // 60 * 60 = 3600, the same value used for the execute time and the job form timeout.
        jobInfo.setTimeout(60 * 60);
        jobInfo.setOverTime(true);
//		自定义超时控制
        jobInfo.setExecuteTime(60 * 60);
        jobInfo.setJobType(JobType.REALTIME);
        //设置任务所属人
        jobInfo.setRunByUserId(UserUtils.getUserId());
        //设置所属应用
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        // These parameters carry the page ids, app id and form entity type, and the request
        // serialized to Base64 under "dataModelImportRequest". Serialization happens here, so
        // later changes to the request are not seen by the task.
        Map<String, Object> customParams = new HashMap<>(16);
        //记录当前页面
        customParams.put("pageId", formView.getPageId());
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());

        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());

        // 传递参数相关
        customParams.put("dataModelImportRequest", SerializationUtils.serializeToBase64(dataModelImportRequest));

        // Sets the finished parameter map on the JobInfo.
        jobInfo.setParams(customParams);
        return jobInfo;
    }

    /**
     * 创建任务表单参数
     *
     * @param jobInfo            任务信息
     * @param formView           页面
     * @param abstractFormPlugin 当前页面
     * @return 任务表单参数信息
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo,
                                          IFormView formView,
                                          AbstractFormPlugin abstractFormPlugin) {
        // The JobInfo is given both to the constructor and to setJobInfo, so the form holds this
        // same instance.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        //表单标题
        String caption = ResManager.loadKDString("体系导入", "DataModelImportController_01",
                "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
//		允许转到后台执行
        jobFormInfo.setCanBackground(true);
        // Same 3600 timeout as the job. The close callback below reaches the passed plugin under
        // "dataModelImportTaskAction".
        jobFormInfo.setTimeout(60 * 60);
        // 点击查看的实现类
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTaskClick");
        //结果回调
        jobFormInfo.setCloseCallBack(new CloseCallBack(abstractFormPlugin, "dataModelImportTaskAction"));
        // Parent and root page ids are taken from the calling view's show parameter.
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * 任务分发
     *
     * @param dataModelImportRequest 请求参数
     * @param formView               当前页面
     * @param abstractFormPlugin     当前页面
     */
    private void dispatchTask(DataModelImportRequest dataModelImportRequest, IFormView formView, AbstractFormPlugin abstractFormPlugin) {
        // The JobInfo is built before the JobFormInfo that wraps it, and JobForm.dispatch shows
        // the job form on the calling view.
        JobInfo jobInfo = createJobInfo(dataModelImportRequest, formView);
        JobFormInfo jobFormInfo = createJobFormInfo(jobInfo, formView, abstractFormPlugin);
        JobForm.dispatch(jobFormInfo, formView);
    }
}

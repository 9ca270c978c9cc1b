/*
 * Starts a background export of a data model from a form page. exportModel checks its arguments,
 * creates an export transport-log record, and writes the log id and the selected model number into
 * the request. dispatchTask builds a JobInfo with the task class, timeouts, owner, app and the
 * Base64-serialized request. It wraps that in a JobFormInfo with caption, background option and
 * close callback, then hands both to JobForm.dispatch. The request is serialized while the JobInfo
 * is built, so changes made to it after dispatch do not reach the task.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportRequest;
import kd.epm.eb.formplugin.dataModelTrans.enums.DataModelTransportType;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;

/**
 * Stateless singleton; the only shared state is the instance itself.
 */
public class DataModelExportController {
    private static final Log log = LogFactory.getLog(ReportExportDataController.class);

    /**
     * Holder idiom: the instance is created on the first getInstance call and only once, by the
     * JVM's class-initialization rules.
     */
    private static class InnerClass {
        private static final DataModelExportController INSTANCE = new DataModelExportController();
    }

    public static DataModelExportController getInstance() {
        return InnerClass.INSTANCE;
    }

    private DataModelExportController() {
    }

    /**
     * 体系导出
     *
     * @param dataModelExportRequest 请求实体
     * @param formView               当前页面
     * @param abstractFormPlugin     当前页面
     * @param selectNumber           当前模型编码
     * @param selectName             当前模型名称
     */
    public void exportModel(DataModelExportRequest dataModelExportRequest,
                            IFormView formView,
                            AbstractFormPlugin abstractFormPlugin,
                            String selectNumber, String selectName) {
        // Any missing argument makes the call return silently: no log record, no job and no
        // message.
        if (dataModelExportRequest == null
                || formView == null
                || abstractFormPlugin == null) {
            return;
        }

        // The log record is created before dispatch, so it exists even if building or dispatching
        // the job throws. Its id travels inside the request to the task.
        Long transportLogId = DataModelTransportLogController.getInstance()
                .createLog(selectNumber, selectName, DataModelTransportType.EXPORT.getCode());
        //传递参数相关
        dataModelExportRequest.setTransportLogId(transportLogId);
        // 选择的模型编码
        dataModelExportRequest.setSelectModelNumber(selectNumber);
        // 任务分发
        dispatchTask(dataModelExportRequest, formView, abstractFormPlugin);
    }

    /**
     * 创建任务参数
     *
     * @param formView 页面
     * @return 创建任务参数信息
     */
    private JobInfo createJobInfo(DataModelExportRequest dataModelExportRequest,IFormView formView) {
        JobInfo jobInfo = new JobInfo();

        // Records the caller's current language on the job.
        jobInfo.setRunByLang(Lang.get());
        //任务类
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTask");
        //任务名称
        String jobName = ResManager.loadKDString("体系导出", "DataModelExportController_01", "epm-eb-formplugin");
        jobInfo.setName(jobName);
        // A random UUID gives every dispatch its own job id, so repeated exports never share one.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setFailNotify(true);
        // 60 * 60 = 3600, the same value used below for the execute time and for the job form
        // timeout.
        jobInfo.setTimeout(60 * 60);
        jobInfo.setOverTime(true);
//		自定义超时控制
        jobInfo.setExecuteTime(60 * 60);
        // Marked as a realtime job rather than a scheduled one, run by the current user for the
        // page's service app.
        jobInfo.setJobType(JobType.REALTIME);
        //设置任务所属人
        jobInfo.setRunByUserId(UserUtils.getUserId());
        //设置所属应用
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());

        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);
        // These parameters identify the originating page, its parent and root pages, the app and
        // the form's entity type, alongside the serialized request.
        Map<String, Object> customParams = new HashMap<>(16);
        //记录当前页面
        customParams.put("pageId", formView.getPageId());
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());

        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        // Only the entity type id of the form config is passed, not the config object.
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());

        // 传递参数相关
        customParams.put("dataModelExportRequest", SerializationUtils.serializeToBase64(dataModelExportRequest));

        // Replaces any parameters on the JobInfo with this map, which includes the Base64 request
        // under the key "dataModelExportRequest".
        jobInfo.setParams(customParams);
        return jobInfo;
    }

    /**
     * 创建任务表单参数
     *
     * @param jobInfo 任务信息
     * @param formView 页面
     * @param abstractFormPlugin 当前页面
     * @return 任务表单参数信息
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo,
                                          IFormView formView,
                                          AbstractFormPlugin abstractFormPlugin) {
        // The JobInfo is passed to the constructor and set again, and the form carries this same
        // JobInfo instance.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        //表单标题
        String caption = ResManager.loadKDString("体系导出", "DataModelExportController_01",
                "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
//		允许转到后台执行
        jobFormInfo.setCanBackground(true);
        // The progress form gets the same 3600 timeout. Its close callback, set below, reaches the
        // passed plugin under the action id "dataModelExportTaskAction".
        jobFormInfo.setTimeout(60 * 60);
        // 点击查看的实现类
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTaskClick");
        //结果回调
        jobFormInfo.setCloseCallBack(new CloseCallBack(abstractFormPlugin, "dataModelExportTaskAction"));
        // Parent and root page ids come from the show parameter of the calling view, the same
        // values put into the job parameters.
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * 任务分发
     *
     * @param formView           当前页面
     * @param abstractFormPlugin 当前页面
     */
    private void dispatchTask(DataModelExportRequest dataModelExportRequest,
                              IFormView formView,
                              AbstractFormPlugin abstractFormPlugin) {
        // The JobInfo must be built first because the JobFormInfo wraps it. Dispatch uses the
        // calling view to show the job form.
        JobInfo jobInfo = createJobInfo(dataModelExportRequest, formView);
        JobFormInfo jobFormInfo = createJobFormInfo(jobInfo, formView, abstractFormPlugin);
        JobForm.dispatch(jobFormInfo, formView);
    }

}

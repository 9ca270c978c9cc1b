/*
 * Submits rule-case generation as a background job and shows a progress window for it.
 * dispatchTask builds a JobInfo that names the task class and runs as the current user in the
 * current language and app. The job carries the page ids, the form's entity type id and the
 * Base64-serialized request as custom params. That job is wrapped in a JobFormInfo whose close
 * callback targets the calling plugin with the key genCase, and it is dispatched from the given
 * view. One lazily created instance is shared through getInstance, and the class keeps no per-call
 * state.
 */
package kd.epm.eb.formplugin.ruleexec;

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
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;

/**
 * RuleExecGenCaseController
 * 说明：生成方案控制类
 */
public class RuleExecGenCaseController {
    private static final Log log = LogFactory.getLog(ReportExportDataController.class);

    /**
     * Holder idiom: the JVM initialises INSTANCE only when getInstance first touches this class,
     * and class initialisation is thread-safe, so exactly one controller is made without locking.
     */
    private static class InnerClass {
        private static final RuleExecGenCaseController INSTANCE = new RuleExecGenCaseController();
    }

    public static RuleExecGenCaseController getInstance() {
        return InnerClass.INSTANCE;
    }

    /**
     * Private so that getInstance is the only way to obtain the controller.
     */
    private RuleExecGenCaseController() {
    }

    /**
     * 生成方案Controller
     *
     * @param request     请求参数
     * @param formView    form视图
     * @param basePlugin  插件对象
     */
    public void dispatchTask(RuleExecGenCaseRequest request, IFormView formView, AbstractFormPlugin basePlugin) {
        //1. 创建任务对象
        JobInfo jobInfo = createJobInfo(request, formView);

        //2. 创建后台窗口对象
        JobFormInfo jobFormInfo = createJobFormInfo(jobInfo, formView, basePlugin);

        //3. 提交任务
        JobForm.dispatch(jobFormInfo, formView);

    }


    /**
     * 创建调度任务jobInfo
     */
    private JobInfo createJobInfo(RuleExecGenCaseRequest request, IFormView formView) {
        //1. 创建任务对象
        JobInfo jobInfo = new JobInfo();
        //设置任务执行环境语言
        jobInfo.setRunByLang(Lang.get());
        //设置任务执行类名
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.RuleExecGenCaseTask");
        //设置任务名
        String jobName = ResManager.loadKDString("\u751f\u6210\u89c4\u5219\u65b9\u6848", "RuleCase_21", "epm-eb-formplugin");
        // The same localized text is used as the job name here and as the progress window caption
        // below.
        jobInfo.setName(jobName);
        //设置任务id
        String id = UUID.randomUUID().toString();
        // A random UUID gives each dispatch its own job id, so repeated requests submit separate
        // jobs.
        jobInfo.setId(id);

        //是否可以停止执行
        jobInfo.setCanStop(true);
        //任务失败时发消息
        jobInfo.setFailNotify(true);
        //超时时间,允许任务执行的最大时间，单位 秒
        jobInfo.setTimeout(60 * 60);
        //是否超时退出任务
        boolean overTime = true;
        // Together with the timeout above, the job is stopped once it runs past 3600 seconds (60 *
        // 60).
        jobInfo.setOverTime(overTime);
        //预估执行时间
        jobInfo.setExecuteTime(60 * 60);

        //任务类型
        jobInfo.setJobType(JobType.REALTIME);
        //任务执行用户
        jobInfo.setRunByUserId(UserUtils.getUserId());
        // The app id comes from the opening view's show parameters and is copied into the custom
        // params as well.
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        //失败及成功通知
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);

        //自定义数据，传给任务类
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("pageId", formView.getPageId());
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());
        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        // Only the form's entity type id is passed, not the FormConfig object itself.
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());

        // The request object is serialized to a Base64 string, so the task receives it as a plain
        // string value in the params map.
        customParams.put("request", SerializationUtils.serializeToBase64(request));

        jobInfo.setParams(customParams);
        return jobInfo;
    }

    /**
     * 创建 JobFormInfo 对象
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo, IFormView formView, AbstractFormPlugin basePlugin) {
        //2. 创建后台窗口对象，用于显示后台进度
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        //设置任务信息
        jobFormInfo.setJobInfo(jobInfo);
        //设置进度条标题
        String caption = ResManager.loadKDString("\u751f\u6210\u89c4\u5219\u65b9\u6848", "RuleCase_21", "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
        //设置是否可以转后台
        jobFormInfo.setCanBackground(true);
        // The progress window uses the same one-hour limit as the job itself.
        jobFormInfo.setTimeout(60 * 60);
        //3. 设置关闭后回调的插件和标识
        jobFormInfo.setCloseCallBack(new CloseCallBack(basePlugin, "genCase"));
        // Parent and root page ids tie the progress window to the calling form, matching the ids
        // in the job params. When the window closes, the callback above calls basePlugin with the
        // action id genCase, so that plugin has to handle that key.
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

}

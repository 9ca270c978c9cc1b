/*
 * Lets the user edit a task reminder text and either hand it straight back or schedule it for
 * later. The text starts from the "message" form parameter or a default prompt. On submit with
 * datetiming off, the text is returned to the parent and the form closes. With datetiming on, the
 * chosen time must not be earlier than now. A business job running MessageCalTask is then created
 * with executorid, message, sendId and channel type, plus a plan that fires once at that time, and
 * "success" or "fail" is returned to the parent.
 */
package kd.epm.eb.formplugin.task;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BgTaskMessageRemindPlugin extends AbstractFormPlugin {
    /**
     * Records failures from job or plan creation, which are otherwise reported to the parent only
     * as "fail".
     */
    private static final Log logger = LogFactory.getLog(BgTaskMessageRemindPlugin.class);
    private static final String MESSAGETEXT = "messagetext";
    private static final String DATETIMEFIELD = "datetimefield";
    private static final String BTN_SUBMT = "btn_submt";

    @Override
    public void afterCreateNewData(EventObject e) {
        String returnData = (String) this.getView().getFormShowParameter().getCustomParam("message");
        // An empty or missing parameter falls back to the default reminder text.
        if (StringUtils.isNotEmpty(returnData)) {
            this.getModel().setValue(MESSAGETEXT, returnData);
        } else {
            this.getModel().setValue(MESSAGETEXT, ResManager.loadKDString("您有待完成的任务，请尽快处理。", "BgTaskMessageRemindPlugin_0", "epm-eb-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SUBMT);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_SUBMT.equals(key)) {
            //各种判断属性
            judgeTim();
        }
    }

    private void judgeTim() {
        boolean datetiming = isDatetiming();
        if (datetiming) {
            //定时
            Date judgeTim = (Date) this.getModel().getValue(DATETIMEFIELD);
            Date now = TimeServiceHelper.now();
            if (judgeTim != null) {
                // The check uses before, so a time equal to now passes; earlier times raise a
                // business exception shown to the user.
                if (judgeTim.before(now)) {
                    throw new KDBizException(ResManager.loadKDString("定时应晚于当前时间，请重新设置时间。", "BgTaskMessageRemindPlugin_1", "epm-eb-formplugin"));
                } else {
                    currentWordTime(judgeTim);
                }
            } else {
                // With no time set, only a tip is shown and the form stays open.
                this.getView().showTipNotification(ResManager.loadKDString("定时时间不能为空。", "BgTaskMessageRemindPlugin_2", "epm-eb-formplugin"));
            }
        } else {
            // In this branch nothing is scheduled here; the parent receives the text and decides
            // what to do.
            String word = (String) this.getModel().getValue(MESSAGETEXT);
            this.getView().returnDataToParent(word);
            this.getView().close();
        }
    }

    private boolean isDatetiming() {
        return (boolean) this.getModel().getValue("datetiming");
    }

    private void currentWordTime(Date judgeTim) {
        String mode = (String) this.getModel().getValue("mode");
        String tpye;
        // The mode value is compared with the localized label text, so any value other than that
        // label is sent as "sms".
        if (ResManager.loadKDString("云之家", "BgTaskMessageRemindPlugin_3", "epm-eb-formplugin").equals(mode)) {
            tpye = "yunzhijia";
        } else {
            tpye = "sms";
        }
        createSchedule(judgeTim, tpye);
        // createSchedule has already returned "success" or "fail" to the parent before this close.
        this.getView().close();
    }

    public void createSchedule(Date dateTime, String tpye) {
        try {
            // The job is created first because the plan refers to the returned job id.
            String jobId = createJob(tpye);
            createPlan(jobId, dateTime);
            this.getView().returnDataToParent("success");
        } catch (Exception e) {
            logger.error(e);
            this.getView().returnDataToParent("fail");
        }
    }

    private String createJob(String tpye) {
        Map<String, Object> params = new HashMap<>(16);
        String executorid = (String) this.getView().getFormShowParameter().getCustomParam("executorid");
        String messages = (String) this.getModel().getValue(MESSAGETEXT);
        // An empty text is replaced by the default so the job never carries an empty message.
        if (StringUtils.isEmpty(messages)) {
            messages = ResManager.loadKDString("您有待完成的任务，请尽快处理。", "BgTaskMessageRemindPlugin_0", "epm-eb-formplugin");
        }
        String sendId = (String) this.getView().getFormShowParameter().getCustomParam("sendId");
        params.put("executorid", executorid);
        params.put("message", messages);
        params.put("sendId", sendId);
        params.put("type", tpye);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadResFormat("任务提醒_%1", "BgTaskMessageRemindPlugin_4", "epm-eb-formplugin", new Object[]{RequestContext.get().getUserName()}));
        jobInfo.setNumber(DBServiceHelper.genStringId());
        String taskClassName = "kd.epm.eb.formplugin.task.MessageCalTask";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(params);
        // The job runs with org id 0 as the current user, and concurrent runs are allowed.
        jobInfo.setRunByOrgId(0L);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunConcurrently(true);
        jobInfo.setAppId("bgmd");
        DispatchService service = ((DispatchService) ServiceLookup.lookup(DispatchService.class, "bgmd"));
        // The job is created remotely through the bgmd dispatch service, and its result, as a
        // string, becomes the job id.
        Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob", new Object[]{jobInfo});
        return String.valueOf(obj);
    }

    private void createPlan(String jobId, Date dateTime) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setNumber(DBServiceHelper.genStringId());
        planInfo.setName(ResManager.loadKDString("任务提醒", "BgTaskMessageRemindPlugin_5", "epm-eb-formplugin"));
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(dateTime);
        // The end time is one day after the chosen start time.
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(dateTime);
        endTime.add(Calendar.DATE, 1);
        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);
        // The cron fires at the chosen second, minute, hour, day and month; runs only happen inside the
        // start-to-end window.
        planInfo.setCronExpression(String.format("%d %d %d %d %d ?",
                startTimeCalendar.get(Calendar.SECOND), startTimeCalendar.get(Calendar.MINUTE),
                startTimeCalendar.get(Calendar.HOUR_OF_DAY), startTimeCalendar.get(Calendar.DAY_OF_MONTH),
                startTimeCalendar.get(Calendar.MONTH) + 1));
        // Example for the cron above: a start at 14:30:05 on day 7 of Calendar month index 2 gives
        // "5 30 14 7 3 ?", the month raised by one because Calendar months count from zero. The
        // expression has no year field, so the one-day window limits it to the single chosen run.
        DispatchService service = ((DispatchService) ServiceLookup.lookup(DispatchService.class, "bgmd"));
        // The plan is registered through the same remote dispatch, and its result is not used.
        service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan", new Object[]{planInfo});

    }
}

/*
 * Lets a user send a task notification to the users passed in by the opening form, either at once
 * or at a chosen later minute. The channel follows the clicked button: 'sms' or 'yunzhijia'. A
 * click reads the target time through updateDateTime. opinionDate then either builds a MessageInfo
 * and sends it through the message center, when the target falls in the current minute, or
 * registers a job plus a plan with the 'bgm' dispatch service. Recipients come from the
 * 'receivers' form parameter and the text from the 'message' field, which afterCreateNewData fills
 * with a default.
 */
package kd.epm.eb.formplugin.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 描述: 企业云消息&短信通知任务
 */
public class BgTaskSupervisionSetPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the two reminder buttons are acted on in click; clicks on the other registered keys
        // fall through to the empty default branch.
        this.addClickListeners("cloudremind", "noteremind", "message", "datetiming", "datetimefield");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "cloudremind":
                cloudMessage();
                break;
            case "noteremind":
                smsMessage();
                break;
            default:
        }
    }

    /**
     * 短信消息
     */
    private void smsMessage() {
        // updateDateTime throws a KDBizException for a missing or past schedule time before
        // anything is sent or scheduled.
        Date date = updateDateTime();
        opinionDate("sms", date);
    }

    /**
     * 云之家消息
     */
    private void cloudMessage() {
        Date date = updateDateTime();
        opinionDate("yunzhijia", date);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String str = e.getProperty().getName();
        // Only the first change entry is read, and the schedule field's visibility is set to the
        // opposite of the checkbox's new value.
        if (StringUtils.equals(str, "datetiming")) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Boolean newValue = (Boolean) changeData.getNewValue();
            this.getView().setVisible(!newValue, "datetimefield");
        }
    }

    private void opinionDate(String tpye, Date date) {
        try {
            // Both times are cut to minute precision before comparing. A target of 10:05:40 with
            // the server at 10:05:10 gives the same 10:05 text on both sides and is sent at once,
            // while any other minute goes to the scheduler. Without a timer the target is the
            // current time, so the immediate branch is the normal path.
            String format = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
            String formatNow = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(TimeServiceHelper.now());
            if (formatNow.equals(format)) {
                MessageInfo messageInfo = messageCenter(tpye);
                MessageCenterServiceHelper.sendMessage(messageInfo);
            } else {
                createSchedule(date, tpye);
            }
            // The same success notice is shown whether the message went out or was only scheduled.
            this.getView()
                    .showSuccessNotification(ResManager
                            .loadKDString("消息发送成功。", "BgTaskSupervisionSetPlugin_0", "epm-eb-formplugin",
                                    new Object[0]));
        } catch (Exception e) {
            // Any exception from sending or scheduling, including from the dispatch calls, is
            // replaced by this generic failure message, so the underlying cause is not shown to
            // the user.
            throw new KDBizException(
                    ResManager.loadKDString("消息发送失败。", "BgTaskSupervisionSetPlugin_1", "epm-eb-formplugin",
                            new Object[0]));
        }

    }


    private MessageInfo messageCenter(String type) {
        MessageInfo messageInfo = new MessageInfo();
        List<String> receiversList = new ArrayList<>(16);
        String receivers = getRefUserIdStr();
        // The receivers parameter is a JSON array whose elements become user ids through
        // Long.valueOf; an empty or absent parameter leaves the recipient list empty.
        if (StringUtils.isNotEmpty(receivers)) {
            receiversList = SerializationUtils.fromJsonString(receivers, List.class);
        }
        messageInfo
                .setTitle(ResManager.loadKDString("任务通知", "BgTaskSupervisionSetPlugin_2", "epm-eb-formplugin",
                        new Object[0]));
        messageInfo.setContent((String) this.getModel().getValue("message"));
        ArrayList<Long> receiver = new ArrayList<>(16);
        receiversList.forEach(e -> {
            receiver.add(Long.valueOf(e));
        });
        messageInfo.setUserIds(receiver);
        messageInfo.setSenderId(null);
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_messageandset");
        messageInfo.setNotifyType(type);
        messageInfo.setPubaccNumber("systempubacc");
        return messageInfo;
    }

    public void createSchedule(Date dateTime, String tpye) {
        // The plan must be created after the job because it is bound to the id that the job call
        // returns.
        String jobId = createJob(tpye);
        createPlan(jobId, dateTime);
    }

    /**
     * 创建任务
     *
     * @return jobId
     */
    private String createJob(String tpye) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("plugin", "BgTaskSupervisionSetPlugin");
        String receivers = getRefUserIdStr();
        // The raw receivers JSON string is passed unparsed, alongside the current message text and
        // the channel type.
        params.put("executorid", receivers);
        params.put("message", this.getModel().getValue("message"));
        params.put("type", tpye);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager
                .loadResFormat("任务提醒_%1", "BgTaskSupervisionSetPlugin_3_repair", "epm-eb-formplugin",
                        new Object[]{RequestContext.get().getUserName()}));
        // A freshly generated id serves as the job number, so each schedule gets its own number.
        jobInfo.setNumber(DBServiceHelper.genStringId());
        String taskClassName = "kd.epm.eb.formplugin.task.MessageCalTask";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(params);
        jobInfo.setRunByOrgId(0L);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunConcurrently(true);
        jobInfo.setAppId("bgm");
        // The job is created by invoking JobDispatcher.createJob through the 'bgm' dispatch
        // service, and the returned object is turned into the job id string.
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bgm");
        Object obj = service
                .invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob",
                        new Object[]{jobInfo});
        return String.valueOf(obj);
    }

    /**
     * 创建计划
     *
     * @param jobId 任务id
     */
    private void createPlan(String jobId, Date dateTime) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setNumber(DBServiceHelper.genStringId());
        planInfo.setName(ResManager
                .loadKDString("任务提醒", "BgTaskSupervisionSetPlugin_4", "epm-eb-formplugin", new Object[0]));
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(dateTime);
        // The end time is one day after dateTime.
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(dateTime);
        endTime.add(Calendar.DATE, 1);

        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);
        // The cron expression pins the second, minute, hour, day and month of dateTime. For
        // example, 14:30:05 on day d of month m gives "5 30 14 d m ?", and the one-day start/end
        // window limits it to that single firing.
        planInfo.setCronExpression(new SimpleDateFormat("s m H d M ?").format(dateTime));
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bgm");
        service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan",
                new Object[]{planInfo});
    }

    private Date updateDateTime() {
        Boolean datetiming = (Boolean) this.getModel().getValue("datetiming");
        // With the timer on, the chosen time must be set and not before now; with it off, the
        // current server time is returned.
        if (datetiming) {
            Date datetime = (Date) this.getModel().getValue("datetimefield");
            Date now = TimeServiceHelper.now();
            if (datetime != null) {
                if (datetime.before(now)) {
                    throw new KDBizException(ResManager
                            .loadKDString("定时应晚于当前时间，请重新设置时间。", "BgTaskSupervisionSetPlugin_5",
                                    "epm-eb-formplugin", new Object[0]));
                }
                return datetime;
            } else {
                throw new KDBizException(ResManager
                        .loadKDString("请按要求填写“定时时间”。", "BgTaskSupervisionSetPlugin_6", "epm-eb-formplugin",
                                new Object[0]));
            }

        }
        return TimeServiceHelper.now();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The schedule field starts at the current time, so it is already in the past once the
        // clock moves on, and with the timer on the user must pick a later time.
        this.getModel().setValue("message",
                ResManager.loadKDString("您有待完成的任务，请尽快处理。", "BgTaskSupervisionSetPlugin_7", "epm-eb-formplugin",
                        new Object[0]));
        dateSetTiming();
    }

    private String getRefUserIdStr() {
        // Returns the 'receivers' custom parameter of the opening form as a JSON string.
        return (String) getFormCustomParam("receivers");
    }


    private void dateSetTiming() {
        this.getModel().setValue("datetimefield", TimeServiceHelper.now());
    }

}

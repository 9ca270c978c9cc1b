// Stand-in, not the real class: only what this project calls. createNotice schedules the announcement: a schedule
// (sch_schedule: status "1" = running, starttime = the announcement's start, or now for an instant push) and the model's
// execute plan (eb_mnt_executeplan: the given plan, else a new one, in wait status) that holds the announcement content and
// the schedule in its job_entry; updatePlan saves the schedules given.
package kd.epm.eb.task.notice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class ScheduleHelper {

    public static void updatePlan(DynamicObject[] load) {
        Store.save(load);
    }

    public static void createNotice(DynamicObject announcement, Object contentId, Object appId, boolean isClose, Object purpose, Object executePlanId) {
        DynamicObject content = Store.byId("eb_announcement_content", contentId);
        content = content == null ? announcement : content;
        DynamicObject schedule = Store.newObject("sch_schedule");
        schedule.set("number", "notice_" + contentId);
        schedule.set("appid", appId);
        schedule.set("status", "1");
        schedule.set("starttime", content.get("starttime") != null ? content.get("starttime") : kd.bos.servicehelper.TimeServiceHelper.now());
        Store.save(schedule);
        long planId = executePlanId == null ? 0L : Long.parseLong(String.valueOf(executePlanId));
        DynamicObject plan = planId == 0L ? null : Store.byId("eb_mnt_executeplan", planId);
        if (plan == null) {
            plan = Store.newObject("eb_mnt_executeplan");
            plan.set("model", Store.byId("epm_model", content.get("model")));
            plan.set("mntscheme", Store.byId("eb_mntscheme", content.get("mntscheme")));
            plan.set("purpose", purpose instanceof kd.epm.eb.common.enums.adminmode.PurposeTypeEnum ? ((kd.epm.eb.common.enums.adminmode.PurposeTypeEnum) purpose).getValue() : purpose);
        }
        plan.set("announcementcontent", content);
        plan.set("status", kd.epm.eb.common.enums.adminmode.PlanStatusEnum.WAIT.getIndex());
        plan.getDynamicObjectCollection("job_entry").addNew().set("plan", schedule);
        Store.save(plan);
    }
}

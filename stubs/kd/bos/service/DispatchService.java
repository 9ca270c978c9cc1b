// Stand-in, not the real class: the scheduler's dispatch service. invoke(.., "JobDispatcher", "createJob", [JobInfo]) records
// the job (sch_job: name, task class, params, app) in the in-memory store and returns its id; "createPlan", [PlanInfo] records
// the plan of that job (sch_schedule: job, number, name, status "1" = running, starttime, endtime, cron expression); any other
// call gives null.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class DispatchService {

    public Object invoke(String factory, String simpleName, String methodName, Object[] args) {
        if ("createJob".equals(methodName) && args[0] instanceof JobInfo) {
            JobInfo info = (JobInfo) args[0];
            DynamicObject job = Store.newObject("sch_job");
            job.set("name", info.getName());
            job.set("taskclassname", info.getTaskClassname());
            job.set("params", info.getParams());
            job.set("appid", info.getAppId());
            Store.save(job);
            return String.valueOf(job.getPkValue());
        }
        if ("createPlan".equals(methodName) && args[0] instanceof PlanInfo) {
            PlanInfo info = (PlanInfo) args[0];
            DynamicObject plan = Store.newObject("sch_schedule");
            plan.set("job", Store.byId("sch_job", info.getJobId()));
            plan.set("number", info.getNumber());
            plan.set("name", info.getName());
            plan.set("status", "1");
            plan.set("starttime", info.getStartTime() == null ? null : info.getStartTime().getTime());
            plan.set("endtime", info.getEndTime() == null ? null : info.getEndTime().getTime());
            plan.set("cronexpression", info.getCronExpression());
            Store.save(plan);
            return String.valueOf(plan.getPkValue());
        }
        return null;
    }
}

// Stand-in, not the real class: keeps its job, its close callback and its click class; the rest plain defaults.
package kd.bos.schedule.form;

import java.util.Map;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * The Object constructor keeps its argument only when it is a JobInfo, else null, and getParams
 * gives the job's params, or null without a job.
 */
public class JobFormInfo {

    private JobInfo jobInfo;

    public JobFormInfo() {
    }

    public JobFormInfo(Object jobInfo) {
        this.jobInfo = jobInfo instanceof JobInfo ? (JobInfo) jobInfo : null;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public void setCanBackground(boolean canBackground) {
    }

    public void setTimeout(int value) {
    }

    private String clickClassName;

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    private CloseCallBack closeCallBack;

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setParentPageId(Object pageId) {
    }

    public void setRootPageId(Object rootPageId) {
    }

    public void setCanBackground(Boolean canBackground) {
    }

    public void setCaption(Object name) {
    }

    public Map getParams() {
        return jobInfo == null ? null : jobInfo.getParams();
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }
}

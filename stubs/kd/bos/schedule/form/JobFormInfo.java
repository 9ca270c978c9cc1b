// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.form;

import java.util.Map;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    public JobFormInfo() {
    }

    public JobFormInfo(Object jobInfo) {
    }

    public void setJobInfo(JobInfo jobInfo) {
    }

    public void setCanBackground(boolean flag) {
    }

    public void setTimeout(int value) {
    }

    public void setClickClassName(String string) {
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
    }

    public void setParentPageId(Object pageId) {
    }

    public void setRootPageId(Object rootPageId) {
    }

    public void setCanBackground(Boolean booleanValue) {
    }

    public void setCaption(Object name) {
    }

    public Map getParams() {
        return null;
    }

    public JobInfo getJobInfo() {
        return null;
    }
}

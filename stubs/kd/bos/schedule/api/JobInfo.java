// Stand-in, not the real class: a job's id, name, app, task class, params and the user it runs by, as set; the rest plain defaults.
package kd.bos.schedule.api;

import java.util.Map;

/**
 * setRunByUserId turns null into 0 and parses any other value's text as a long, throwing
 * NumberFormatException on non-digits; getAppId returns the app id as text, or null when unset.
 */
public class JobInfo {

    private String id;
    private Object name;
    private Object appId;
    private String taskClassname;
    private Map<String, Object> params;

    public JobInfo() {
    }

    private long runByUserId;

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByLang(Object lang) {
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCanStop(boolean canStop) {
    }

    public void setFailNotify(boolean failNotify) {
    }

    public void setTimeout(int value) {
    }

    public void setOverTime(boolean overTime) {
    }

    public void setExecuteTime(int value) {
    }

    public void setJobType(Object jobType) {
    }

    public void setRunByUserId(Object userId) {
        this.runByUserId = userId == null ? 0L : Long.parseLong(String.valueOf(userId));
    }

    public void setSuccessNotify(boolean successNotify) {
    }

    public void setName(Object name) {
        this.name = name;
    }

    public void setNumber(Object number) {
    }

    public void setRunByOrgId(long value) {
    }

    public void setRunConcurrently(boolean runConcurrently) {
    }

    public void setAppId(Object appId) {
        this.appId = appId;
    }

    public Object getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public void setParams(Object params) {
        this.params = (Map<String, Object>) params;
    }

    public String getAppId() {
        return appId == null ? null : String.valueOf(appId);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getName() {
        return name;
    }

    public void setCaption(Object caption) {
    }
}
